package com.selroza.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.widget.ImageView;

import com.selroza.sdk.WancmsSDKAppService;

import java.io.InputStream;
import java.net.URL;

/** Small helpers of the account pages. */
public class AppUtil {
    /** The channel the SDK runs in; null for an ordinary one. */
    public static ChannelType mChannelType;
    private static long lastClickTime;

    /** Fetches the image off the main thread and shows it; a failed fetch leaves the view as it is. */
    public static void loadImage(String url, ImageView imageView, int mode) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    imageView.post(() -> imageView.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /** True when called again within a second of the last call. */
    public static synchronized boolean isFrequentlyClick() {
        long now = System.currentTimeMillis();
        boolean frequent = now - lastClickTime < 1000;
        lastClickTime = now;
        return frequent;
    }

    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Keeps the account's name and password for the next start. */
    public static void saveUserInfo(Activity activity, String userName, SaveCallBack callBack) {
        String password = WancmsSDKAppService.userinfo.password;
        SaveUserInfoManager.getInstance(activity).save("username", userName);
        SaveUserInfoManager.getInstance(activity).save("password", password);
        callBack.success(userName, password);
    }

    public interface SaveCallBack {
        void success(String userName, String userPwd);
    }

    public enum ChannelType {
        DouYin
    }
}
