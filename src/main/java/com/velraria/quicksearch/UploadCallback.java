/*
 * Turns the two outcomes of an HttpUtils request into Messages for a Handler, so the result is
 * handled on that handler's thread whichever thread calls back.
 */
package com.velraria.quicksearch;

import android.os.Handler;
import android.os.Message;

import com.net.http.util.HttpUtils;

/**
 * Hands the upload's answer to the handler: UPLOAD_OK with the response text, or UPLOAD_FAILED
 * with the exception.
 */
class UploadCallback implements HttpUtils.Callback {

    static final int UPLOAD_OK = 1;
    static final int UPLOAD_FAILED = 0;

    private Handler handler;

    UploadCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onResponse(String response) {
        Message.obtain(handler, UPLOAD_OK, response).sendToTarget();
    }

    @Override
    public void onError(Exception e) {
        Message.obtain(handler, UPLOAD_FAILED, e).sendToTarget();
    }
}
