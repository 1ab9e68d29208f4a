// Stand-in for okhttputils' PostRequest (library not served): a form POST, multipart when a file is among the params.
package com.lzy.okhttputils.request;

import com.lzy.okhttputils.model.HttpParams;

import java.io.File;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest extends BaseRequest<PostRequest> {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected Request.Builder generateRequest(HttpParams allParams) {
        RequestBody body;
        if (allParams.fileParamsMap.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> p : allParams.urlParamsMap.entrySet()) {
                form.add(p.getKey(), p.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> p : allParams.urlParamsMap.entrySet()) {
                multipart.addFormDataPart(p.getKey(), p.getValue());
            }
            // Each key carries only one file here, because HttpParams maps a key to a single File.
            // The library's params hold a list of files per key and send each one as its own part.
            for (Map.Entry<String, File> f : allParams.fileParamsMap.entrySet()) {
                String type = URLConnection.guessContentTypeFromName(f.getValue().getName());
                MediaType mediaType = MediaType.get(type != null ? type : "application/octet-stream");
                multipart.addFormDataPart(f.getKey(), f.getValue().getName(), RequestBody.create(mediaType, f.getValue()));
            }
            body = multipart.build();
        }
        return new Request.Builder().url(url).post(body);
    }
}
