// Stand-in for okhttputils' GetRequest (library not served): a GET with the params in the query.
package com.lzy.okhttputils.request;

import com.lzy.okhttputils.model.HttpParams;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request.Builder generateRequest(HttpParams allParams) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> p : allParams.urlParamsMap.entrySet()) {
            urlBuilder.addQueryParameter(p.getKey(), p.getValue());
        }
        return new Request.Builder().url(urlBuilder.build()).get();
    }
}
