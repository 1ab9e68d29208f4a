// Stand-in for okhttputils' callback base (library not served): turns the response into T off the
// main thread; onResponse/onError are then called on the main thread.
package com.lzy.okhttputils.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class AbsCallback<T> {

    /** Called on okhttp's thread with a successful (2xx) response. */
    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onResponse(boolean isFromCache, T t, Request request, Response response);

    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
    }
}
