/*
 * Runs once when the app process starts. After the LitePalApplication setup in super.onCreate, it
 * configures the shared HTTP client used for every request with 60-second timeouts, persistent
 * cookies, and empty common headers and parameters. It then registers the device for push
 * messages.
 */
package com.example.be.application;

import android.util.Log;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cookie.store.PersistentCookieStore;
import com.lzy.okhttputils.model.HttpHeaders;
import com.lzy.okhttputils.model.HttpParams;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import org.litepal.LitePalApplication;

public class Application extends LitePalApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        HttpHeaders headers = new HttpHeaders();
        HttpParams params = new HttpParams();

        // init is called before getInstance is used, so the timeouts, cookie store and common
        // values below apply to the shared client.
        OkHttpUtils.init(this);//必须调用初始化
        OkHttpUtils.getInstance().debug("OkHttpUtils")
                .setConnectTimeout(60000)               //全局的连接超时时间
                .setReadTimeOut(60000)                  //全局的读取超时时间
                .setWriteTimeOut(60000)                 //全局的写入超时时间
                .setCookieStore(new PersistentCookieStore())//cookie持久化存储，如果cookie不过期，则一直有效
                .addCommonHeaders(headers)              //设置全局公共头
                .addCommonParams(params);               //设置全局公共参数
        PushAgent mPushAgent = PushAgent.getInstance(this);
        // Registration reports through this callback; it only logs the device token or the two
        // failure strings and stores neither.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                Log.d("umeng_device", deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.d("umeng_device_fail", s + "--------s1");
            }
        });
    }

}
