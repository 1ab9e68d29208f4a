// Stand-in for okhttputils' request base (library not served): collects tag and params,
// enqueues the okhttp3 call and hands the outcome to the callback on the main thread.
package com.lzy.okhttputils.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.AbsCallback;
import com.lzy.okhttputils.model.HttpParams;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseRequest<R extends BaseRequest<R>> {

    protected final String url;
    protected Object tag;
    protected final HttpParams params = new HttpParams();

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, File file) {
        params.put(key, file);
        return (R) this;
    }

    /** Builds the okhttp3 request from the common and own params. */
    protected abstract Request.Builder generateRequest(HttpParams allParams);

    public <T> void execute(final AbsCallback<T> callback) {
        OkHttpUtils utils = OkHttpUtils.getInstance();
        HttpParams allParams = new HttpParams();
        allParams.put(utils.getCommonParams());
        allParams.put(params);
        Request.Builder builder = generateRequest(allParams).tag(tag);
        for (Map.Entry<String, String> h : utils.getCommonHeaders().headersMap.entrySet()) {
            builder.header(h.getKey(), h.getValue());
        }
        final Handler main = new Handler(Looper.getMainLooper());
        utils.getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(main, callback, call, null, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // an HTTP error status reaches onError with the response and no exception
                        postError(main, callback, call, response, null);
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // isFromCache is always false because this stub keeps no response
                            // cache, unlike okhttputils, which can answer a request from its cache
                            // and then passes true.
                            callback.onResponse(false, result, call.request(), response);
                        }
                    });
                } catch (Exception e) {
                    postError(main, callback, call, response, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /** Hands an error to the callback on the main thread. */
    private static void postError(Handler main, final AbsCallback<?> callback, final Call call,
                                  final Response response, final Exception e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(false, call, response, e);
            }
        });
    }
}
