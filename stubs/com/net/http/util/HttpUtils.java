/*
 * Stand-in for the outside HTTP helper library com.net.http.util, which no registry serves. It
 * holds only the members that ImageUploader calls and hands the work to OkHttp: a multipart POST
 * of a file with connect, read and write timeouts, run asynchronously.
 */
package com.net.http.util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds a multipart form POST of files and runs it with OkHttp. post() starts a builder that
 * collects file parts and the url, and build() fixes them into a call whose timeout setters
 * configure the client. execute() sends the request asynchronously and tells the Callback the body
 * of a 2xx response, or the failure, with any other status reported as an IOException naming the
 * code.
 */
public class HttpUtils {

    /** Told the response body of a successful request, or why the request failed. */
    public interface Callback {
        void onResponse(String response);

        void onError(Exception e);
    }

    public static PostBuilder post() {
        return new PostBuilder();
    }

    public static class PostBuilder {
        private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        private String url;

        public PostBuilder addFile(String name, String fileName, File file) {
            body.addFormDataPart(name, fileName,
                    RequestBody.create(file, MediaType.parse("application/octet-stream")));
            return this;
        }

        public PostBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).post(body.build()).build());
        }
    }

    public static class RequestCall {
        private final Request request;
        private final OkHttpClient.Builder client = new OkHttpClient.Builder();

        RequestCall(Request request) {
            this.request = request;
        }

        public RequestCall connTimeOut(long millis) {
            client.connectTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public RequestCall readTimeOut(long millis) {
            client.readTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public RequestCall writeTimeOut(long millis) {
            client.writeTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public void execute(final Callback callback) {
            client.build().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (Response r = response) {
                        if (r.isSuccessful()) {
                            callback.onResponse(r.body().string());
                        } else {
                            callback.onError(new IOException("HTTP " + r.code()));
                        }
                    }
                }
            });
        }
    }
}
