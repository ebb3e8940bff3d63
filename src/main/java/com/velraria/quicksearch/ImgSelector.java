/*
 * Lets the user pick a picture source, camera or gallery, for an image search, then turns the
 * result into the shared downscaled search image. A button tap passes a permission check and
 * starts an external activity with request code 18 (camera) or 19 (gallery). onActivityResult puts
 * the image into the cache_img.jpg file the camera targets and passes it to
 * BitmapHelper.decodeSampled along with MyApplication.cacheImagePath. modeSelected then either
 * reports success to a calling MainActivity or opens a new one in picture mode, while onCreate
 * clears a previously cached image on a background thread.
 */
package com.velraria.quicksearch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImgSelector extends AppCompatActivity {

    /**
     * Set from the from_main extra; modeSelected uses it to choose between returning a result and
     * starting MainActivity.
     */
    private boolean fromMain = false;

    /**
     * Returns null when opening the stream throws an IOException or when BitmapFactory cannot
     * decode the data; try-with-resources closes the stream either way.
     */
    private Bitmap loadBitmap(Uri selectedImage) {
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    static void clearCachedImage(Context context) {

        SharedPreferences prefs = new PreferencesFactory().getPreferences(context);

        String imagePath = prefs.getString("cache_img_path", null);
        // The cache_img_path key is removed only after the file is really deleted, so a failed
        // delete keeps the path stored for a later attempt; the scan then lets the media store
        // drop the removed file.
        if (imagePath != null) {
            File f = new File(imagePath);
            if (f.delete()) {
                prefs.edit().remove("cache_img_path").apply();

                scanFile(context, f);

            }
        }
    }
    static void scanFile(Context context, File f) {
        MediaScannerConnection.scanFile(context,
                new String[]{f.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    private void startCameraCapture(int requestCode) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File cacheFile = new File(getExternalFilesDir(null) + "/cache_img.jpg");

        // Removing any leftover file means that after a successful capture the file holds only the
        // new photo.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.velraria.quicksearch.fileProvider", cacheFile);
        } else {
            uri = Uri.fromFile(cacheFile);
        }

        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(i, requestCode); //onActivityResult is called
    }
    private void startImagePicker(int requestCode) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        // With no app handling ACTION_GET_CONTENT for images, startActivityForResult throws; the
        // exception is only logged, so the tap does nothing.
        try {
            startActivityForResult(i, requestCode); //onActivityResult is called
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupButtons() {

        LinearLayout cameraButton = findViewById(R.id.img_selector_camera_btn);
        LinearLayout pictureButton = findViewById(R.id.img_selector_picture_btn);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // A false result from checkOrRequestPermissions ends the tap here; 33 is the
                // request code passed along.
                if (!( new PermissionHelper(ImgSelector.this).checkOrRequestPermissions(
                        permissions, 33, true )))
                {
                    return;
                }

                switch (v.getId()) {
                    case R.id.img_selector_camera_btn:
                        startCameraCapture(18);
                        break;
                    case R.id.img_selector_picture_btn:
                        startImagePicker(19);
                        break;
                }
            }
        };

        cameraButton.setOnClickListener(listener);
        pictureButton.setOnClickListener(listener);
    }

    private void modeSelected() {

        // A caller started with from_main only needs the result; otherwise a new MainActivity gets
        // picture_mode=true, which its onPostCreate reads to enter picture mode.
        if (fromMain) {
            setResult(Activity.RESULT_OK);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("picture_mode", true);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final String cachedFilePath = getExternalFilesDir(null) + "/cache_img.jpg";

        // Cancelled results do nothing and leave this screen open. For code 19 the gallery image
        // is re-encoded into the camera's file, so both sources reach the downscale step through
        // one path, and all of it runs before modeSelected.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 19) {
                //gallery result
                new BitmapHelper().saveAsJpeg(cachedFilePath, loadBitmap(data.getData()));
            }

            new BitmapHelper().decodeSampled(
                    cachedFilePath,
                    MyApplication.cacheImagePath,
                    800, 800);

            modeSelected();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //no transition animation
        overridePendingTransition(0, 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_selecter);

        fromMain = getIntent().getBooleanExtra("from_main", false);

        setupButtons();

        //deletes the previously cached image after a short delay
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ImgSelector.clearCachedImage(ImgSelector.this);
            }
        }).start();
    }

}
