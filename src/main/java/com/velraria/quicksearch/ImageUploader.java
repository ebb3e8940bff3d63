/*
 * Posts the file at a path as multipart field "image" to a fixed upload URL, with a 5 s connect
 * timeout and 10 s read and write timeouts; an UploadCallback built on the handler receives the
 * outcome.
 */
package com.velraria.quicksearch;

import android.os.Handler;

import com.net.http.util.HttpUtils;

import java.io.File;

class ImageUploader {
    void uploadImage(Handler handler, String path) {
        File file = new File(path);
        HttpUtils.post()
                .addFile("image", "iamge.jpg", file)
                .url("http://image.baidu.com/pictureup/uploadshitu")
                .build()
                .connTimeOut(5000)
                .readTimeOut(10000)
                .writeTimeOut(10000)
                .execute(new UploadCallback(handler));
    }
}
