// Stand-in for the okhttputils library (not served): a small working replacement that
// keeps the global settings and hands every request on to okhttp3.
package com.lzy.okhttputils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.lzy.okhttputils.model.HttpHeaders;
import com.lzy.okhttputils.model.HttpParams;
import com.lzy.okhttputils.request.GetRequest;
import com.lzy.okhttputils.request.PostRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static Context context;
    private static OkHttpUtils instance;

    private final OkHttpClient.Builder builder;
    private OkHttpClient client;
    private String debugTag;
    private HttpHeaders commonHeaders = new HttpHeaders();
    private HttpParams commonParams = new HttpParams();

    private OkHttpUtils() {
        // When a debug tag is set, only the method, URL and status line are logged here, while the
        // library's logging interceptor also prints request headers and bodies.
        builder = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                String tag = debugTag;
                if (tag == null) return chain.proceed(request);
                Log.d(tag, "--> " + request.method() + " " + request.url());
                try {
                    Response response = chain.proceed(request);
                    Log.d(tag, "<-- " + response.code() + " " + response.message() + " " + request.url());
                    return response;
                } catch (IOException e) {
                    Log.d(tag, "<-- HTTP FAILED: " + e + " " + request.url());
                    throw e;
                }
            }
        });
    }

    public static void init(Application app) {
        context = app;
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) instance = new OkHttpUtils();
        return instance;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public OkHttpUtils debug(String tag) {
        debugTag = tag;
        return this;
    }

    public synchronized OkHttpUtils setConnectTimeout(long ms) {
        builder.connectTimeout(ms, TimeUnit.MILLISECONDS);
        client = null;
        return this;
    }

    public synchronized OkHttpUtils setReadTimeOut(long ms) {
        builder.readTimeout(ms, TimeUnit.MILLISECONDS);
        client = null;
        return this;
    }

    public synchronized OkHttpUtils setWriteTimeOut(long ms) {
        builder.writeTimeout(ms, TimeUnit.MILLISECONDS);
        client = null;
        return this;
    }

    public synchronized OkHttpUtils setCookieStore(CookieJar cookieStore) {
        builder.cookieJar(cookieStore);
        client = null;
        return this;
    }

    public OkHttpUtils addCommonHeaders(HttpHeaders headers) {
        commonHeaders.headersMap.putAll(headers.headersMap);
        return this;
    }

    public OkHttpUtils addCommonParams(HttpParams params) {
        commonParams.put(params);
        return this;
    }

    public HttpHeaders getCommonHeaders() {
        return commonHeaders;
    }

    public HttpParams getCommonParams() {
        return commonParams;
    }

    public synchronized OkHttpClient getOkHttpClient() {
        if (client == null) client = builder.build();
        return client;
    }
}
