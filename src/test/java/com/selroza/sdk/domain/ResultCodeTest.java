/*
 * Feeds hand-written JSON replies to ResultCode's parsers and to GroupInfoResult, then checks the
 * fields they fill. The one-key and register replies use single-letter keys, while the sub-account
 * list uses named keys. Each shape is tried as a success, as a refusal and as a malformed reply,
 * to show which fields stay at their defaults.
 */
package com.selroza.sdk.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ResultCode's parsers on the account server's reply shapes, and on malformed ones. */
@RunWith(RobolectricTestRunner.class)
public class ResultCodeTest {
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void oneKeyAndRegisterReplies() throws Exception {
        ResultCode one = new ResultCode();
        // oneregJson maps z to code, b to username and c to msg.
        one.oneregJson(json("{\"z\":1,\"b\":\"u483920\",\"c\":\"ok\"}"));
        assertEquals(1, one.code);
        assertEquals("u483920", one.username);
        assertEquals("ok", one.msg);

        ResultCode ok = new ResultCode();
        // regJson accepts z as a string. It maps c to password, puts d into both sign and msg, and
        // parses the string e into a long login time.
        ok.regJson(json("{\"z\":\"1\",\"b\":\"u1\",\"c\":\"123456\",\"d\":\"s1\",\"e\":\"1700000000\"}"));
        assertEquals(1, ok.code);
        assertEquals("123456", ok.password);
        assertEquals("s1", ok.sign);
        assertEquals("s1", ok.msg);
        assertEquals(1700000000L, ok.logintime);

        ResultCode taken = new ResultCode();
        // On refusal, d carries the message and username ends up empty rather than null. An empty
        // e leaves logintime at 0.
        taken.regJson(json("{\"z\":0,\"d\":\"用户名已存在\",\"e\":\"\"}"));
        assertEquals(0, taken.code);
        assertEquals("用户名已存在", taken.msg);
        assertEquals("", taken.username);
        assertEquals(0, taken.logintime);

        ResultCode wrong = new ResultCode();
        // A non-numeric z leaves code at 0, and username is not filled even though b is present.
        wrong.regJson(json("{\"z\":\"abc\",\"b\":\"u1\"}"));
        assertEquals(0, wrong.code);
        assertNull(wrong.username);
    }

    @Test
    public void trumpetReplies() throws Exception {
        ResultCode list = new ResultCode();
        // The second row has no uid, but it is kept with an empty uid.
        list.parseTrumpetJson(json("{\"code\":\"1\",\"msg\":\"ok\",\"data\":["
                + "{\"username\":\"a_1\",\"nickname\":\"n1\",\"sign\":\"s1\",\"login_time\":\"1700000000\",\"uid\":\"7\"},"
                + "{\"username\":\"a_2\",\"nickname\":\"n2\",\"sign\":\"s2\",\"login_time\":\"1700000001\"}]}"));
        assertEquals("1", list.datas.getCode());
        assertEquals(2, list.mdatas.size());
        assertEquals("7", list.mdatas.get(0).getUid());
        assertEquals("1700000000", list.mdatas.get(0).getLogin_time());
        assertEquals("", list.mdatas.get(1).getUid());

        ResultCode refused = new ResultCode();
        // A refusal without a data array keeps code and msg and gives an empty list.
        refused.parseTrumpetJson(json("{\"code\":\"0\",\"msg\":\"每个游戏最多可创建10个小号\"}"));
        assertEquals("0", refused.datas.getCode());
        assertEquals("每个游戏最多可创建10个小号", refused.datas.getMsg());
        assertEquals(0, refused.mdatas.size());

        ResultCode broken = new ResultCode();
        // A numeric code is read back as the string 1. The row missing nickname, sign and
        // login_time is dropped, while the complete row stays.
        broken.parseTrumpetJson(json("{\"code\":1,\"msg\":\"ok\",\"data\":["
                + "{\"username\":\"a_1\",\"nickname\":\"n1\",\"sign\":\"s1\",\"login_time\":\"1\"},{\"username\":\"a_2\"}]}"));
        assertEquals("1", broken.datas.getCode());
        assertEquals(1, broken.mdatas.size());
    }

    @Test
    public void groupInfoReplies() throws Exception {
        GroupInfoResult ok = new GroupInfoResult(json("{\"a\":\"1\",\"b\":\"\",\"c\":{\"gameurl\":\"g\",\"qrcode\":\"q\"}}"));
        assertEquals("1", ok.getA());
        assertEquals("g", ok.getC().getGameurl());
        assertEquals("q", ok.getC().getQrcode());
        // When a is absent and c is a string instead of an object, both getters return null.
        GroupInfoResult none = new GroupInfoResult(json("{\"b\":\"x\",\"c\":\"\"}"));
        assertNull(none.getA());
        assertNull(none.getC());
    }
}
