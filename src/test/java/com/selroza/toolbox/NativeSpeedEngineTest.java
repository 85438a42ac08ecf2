/*
 * Tests drive SpeedEngineManager against a Robolectric shadow of the native hook class, which
 * records each call as a string in a shared list, answers rehook from a queue and holds init on a
 * latch. A test sets a mode, speed and enabled flag, polls with await until the recorded calls
 * reach an expected state, then checks their order or that no more calls arrive. The shadow's
 * state is static and outlives each test, so setUp resets the list, the queue and the gate, and
 * the tests switch the engine off with configure(app, null).
 */
package com.selroza.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

/** The native engine's calls into the hook library, with scripted init and rehook answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSpeedEngineTest.ScriptedNativeSpeed.class)
public class NativeSpeedEngineTest {
    /**
     * The scope that configureHooks receives in COCOS_DT_SAFE mode when the config's own scope is
     * empty.
     */
    private static final String COCOS = "libxf.so,libcocos.so,libcocos2dlua.so,libcocos2djs.so,libcocos2dcpp.so,libgame.so";
    private final Application app = RuntimeEnvironment.getApplication();
    private SpeedEngineManager manager;

    @Before
    public void setUp() {
        // Turns off the app-wide toolbox so that only this test's manager sends calls to the
        // shadow.
        AndroidToolbox.configure(app, null);
        manager = new SpeedEngineManager();
        ScriptedNativeSpeed.calls.clear();
        ScriptedNativeSpeed.rehooks.clear();
        // A gate with count zero lets init return at once unless a test swaps in a closed one.
        ScriptedNativeSpeed.initGate = new CountDownLatch(0);
    }

    @Test
    public void initRunsOffTheCallerThenAppliesRecordedValuesInOrder() throws Exception {
        // A closed gate holds init on the engine's own thread, which shows that configure,
        // setSpeed and setEnabled below return without waiting for it.
        ScriptedNativeSpeed.initGate = new CountDownLatch(1);
        // The first rehook answers 1, so no retry follows it.
        ScriptedNativeSpeed.rehooks.add(1);
        manager.configure(app, SpeedEngineManagerTest.config(SpeedMode.COCOS_DT_SAFE, 1f, List.of("t1_dt"), "", ""));
        manager.setSpeed(2f);
        manager.setEnabled(true);
        // Before init completes, only configureHooks has reached the library; the speed and
        // enabled values are held back.
        assertEquals("configureHooks [t1_dt] " + COCOS, ScriptedNativeSpeed.calls.get(0));
        assertFalse(ScriptedNativeSpeed.calls.stream().anyMatch(c -> !c.startsWith("configureHooks")));
        ScriptedNativeSpeed.initGate.countDown();
        await(calls -> calls.contains("setEnabled true"));
        // Leaves time for any extra call after setEnabled to show up before the order is checked.
        Thread.sleep(100);
        // Once init finishes, the held values go out in this order, with the single rehook between
        // the speed and the enabled flag.
        assertEquals(List.of("init", "setSpeed 2.0", "rehook", "setEnabled true"), withoutConfigure());
        // After init, calls pass straight through, and configure(app, null) ends with disabling
        // the hooks.
        manager.setSpeed(3f);
        manager.configure(app, null);
        assertEquals(List.of("setSpeed 3.0", "setEnabled false"), last(2));
    }

    @Test
    public void lateRehookRetriesOnlyInLateRehookModes() throws Exception {
        // The first rehook fails with 0 and the second succeeds with 1.
        ScriptedNativeSpeed.rehooks.addAll(List.of(0, 1));
        manager.setEnabled(true);
        manager.configure(app, SpeedEngineManagerTest.config(SpeedMode.LAYA_TM_GETCURMS, 1.5f, null, "", ""));
        // Two rehooks mean the 0 answer caused one retry in LAYA_TM_GETCURMS mode.
        await(calls -> calls.stream().filter("rehook"::equals).count() == 2 && calls.contains("setEnabled true"));
        Thread.sleep(100);
        assertEquals(List.of("configureHooks [laya_tm_get_curms] liblayaair.so", "rehook", "setSpeed 1.5", "setEnabled true"), last(4));

        // The queue is now empty, so any further rehook would answer 0; a call count unchanged
        // over 1.2 s shows this mode makes no retry.
        manager.configure(app, SpeedEngineManagerTest.config(SpeedMode.NATIVE_TIME_HOOK, 1f, null, "", ""));
        await(calls -> calls.get(calls.size() - 1).equals("setEnabled true"));
        int size = ScriptedNativeSpeed.calls.size();
        Thread.sleep(1200);
        assertEquals(size, ScriptedNativeSpeed.calls.size());
        // NATIVE_TIME_HOOK hooks libc time and sleep functions and gets an empty scope.
        assertTrue(ScriptedNativeSpeed.calls.contains("configureHooks [clock_gettime, gettimeofday, time, nanosleep, usleep] "));
        manager.configure(app, null);
    }

    @Test
    public void aReplacedEngineLeavesTheHookLibraryToTheNextOne() throws Exception {
        // A rehook retry thread still running when the mode changes.
        ScriptedNativeSpeed.rehooks.addAll(List.of(0, 1));
        // The first rehook answers 0, so a retry is pending when the engine is replaced right
        // after enabling.
        manager.setEnabled(true);
        manager.configure(app, SpeedEngineManagerTest.config(SpeedMode.LAYA_TM_GETCURMS, 1.5f, null, "", ""));
        await(calls -> calls.contains("setEnabled true"));
        manager.configure(app, null);
        Thread.sleep(800);
        // 800 ms later the disable from configure(app, null) is still the last call, so the old
        // retry thread sent nothing after it.
        assertEquals(List.of("setEnabled false"), last(1));

        // A warmup init still running when the mode changes.
        ScriptedNativeSpeed.calls.clear();
        ScriptedNativeSpeed.initGate = new CountDownLatch(1);
        // The new engine is replaced while its init is still blocked on the gate.
        manager.configure(app, SpeedEngineManagerTest.config(SpeedMode.COCOS_DT_SAFE, 2f, null, "", ""));
        manager.configure(app, null);
        ScriptedNativeSpeed.initGate.countDown();
        await(calls -> calls.contains("init"));
        Thread.sleep(100);
        // After init returns, the replaced engine sends nothing more, not even the disable from
        // configure(app, null).
        assertEquals(List.of("init"), withoutConfigure());
    }

    @Test
    public void stickyUnityModeResendsSpeedUntilItDropsToOne() throws Exception {
        // Rehook succeeds at once, so the repeated setSpeed calls come from the sticky mode and
        // not from retries.
        ScriptedNativeSpeed.rehooks.add(1);
        manager.setEnabled(true);
        manager.configure(app, SpeedEngineManagerTest.config(SpeedMode.UNITY_TIMESCALE_STICKY_REAPPLY, 2f, null, "", ""));
        await(calls -> calls.stream().filter("setSpeed 2.0"::equals).count() >= 3);
        manager.setSpeed(1f);
        // The first pause lets any send already under way finish; the second shows that no more
        // calls arrive once the speed is 1.
        Thread.sleep(1100);
        int size = ScriptedNativeSpeed.calls.size();
        Thread.sleep(1200);
        assertEquals(size, ScriptedNativeSpeed.calls.size());
        manager.configure(app, null);
    }

    /**
     * Polls every 20 ms for up to 5 s and fails with the calls recorded so far when time runs out.
     */
    private static void await(Predicate<List<String>> done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.test(ScriptedNativeSpeed.calls); Thread.sleep(20)) {
            assertTrue("timed out: " + ScriptedNativeSpeed.calls, System.currentTimeMillis() < end);
        }
    }

    private static List<String> withoutConfigure() {
        // Filters a copy so the shared list keeps every call.
        List<String> out = new ArrayList<>(ScriptedNativeSpeed.calls);
        out.removeIf(c -> c.startsWith("configureHooks"));
        return out;
    }

    private static List<String> last(int n) {
        List<String> calls = ScriptedNativeSpeed.calls;
        // Copies the last n calls; it throws IndexOutOfBoundsException when fewer than n are
        // recorded.
        return new ArrayList<>(calls.subList(calls.size() - n, calls.size()));
    }

    /** The hook library with scripted answers: records every call; init waits on a gate. */
    @Implements(className = "com.longss.nativehook.NativeSpeed", isInAndroidSdk = false)
    public static class ScriptedNativeSpeed {
        /**
         * Engine threads add to this list while the test thread streams over it, and
         * CopyOnWriteArrayList keeps those reads free of ConcurrentModificationException.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Queued answers for rehook; an empty queue answers 0.
         */
        static final Queue<Integer> rehooks = new ConcurrentLinkedQueue<>();
        /**
         * Volatile so a gate set by the test thread is seen by the engine thread that calls init.
         */
        static volatile CountDownLatch initGate = new CountDownLatch(0);

        @Implementation
        protected static void configureHooks(String[] functions, String scope) {
            calls.add("configureHooks " + Arrays.toString(functions) + " " + scope);
        }

        @Implementation
        protected static boolean init() throws InterruptedException {
            // The call is recorded only after the gate opens, so "init" in the list marks a
            // finished init.
            initGate.await();
            calls.add("init");
            return true;
        }

        @Implementation
        protected static void setSpeed(float speed) {
            calls.add("setSpeed " + speed);
        }

        @Implementation
        protected static void setEnabled(boolean enabled) {
            calls.add("setEnabled " + enabled);
        }

        @Implementation
        protected static int rehook() {
            calls.add("rehook");
            Integer next = rehooks.poll();
            return next == null ? 0 : next;
        }
    }
}
