/*
 * Describes one search target, made of a key, a target package and an optional URL template, and
 * launches text, URL or image searches with it through a chain of intents. Each launch tries
 * intents in order through tryStartActivity. When those fail, it starts a custom-action intent
 * carrying the package, then retries after 1000 ms, posted on the given view. saveToPrefs and
 * deleteSavedSearch write and remove the key-prefixed entries in the preferences that
 * PreferencesFactory supplies.
 */
package com.velraria.quicksearch;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class SearchItem {
    private String key;
    /**
     * Target app; when null, image search only shows a toast.
     */
    private String packageName;
    /**
     * Template whose "%s" marks are replaced by the query; when null, text is shared instead.
     */
    private String url;
    private Context context;

    public SearchItem(Context context, String key, String packageName, String url) {
        this.context = context;
        this.key = key;
        this.packageName = packageName;
        this.url = url;
    }

    /**
     * Starts a fixed custom action that carries the target package and IS_START_APP false. The
     * launch methods use it only after their direct intents fail, then retry those intents one
     * second later.
     */
    private Intent buildAppCageIntent(Context context, String packageName) {
        Intent startAppCageIntent = new Intent("me.hisn.appcage.release");
        startAppCageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        startAppCageIntent.putExtra("PACKAGE_NAME", packageName);
        startAppCageIntent.putExtra("IS_START_APP", false);
        return startAppCageIntent;
    }

    /**
     * Inserts a JPEG row into external MediaStore images and writes the bitmap into it at quality
     * 100. It returns the row's URI string, or null if the bitmap is null or any step throws; a
     * row already created is then deleted.
     */
    private String saveBitmapToMediaStore(ContentResolver resolver, Bitmap source, String title,
                                          String description) {
        ContentValues cv = new ContentValues();
        cv.put(Images.Media.TITLE, title);
        cv.put(Images.Media.DESCRIPTION, description);
        cv.put(Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = null;

        try {
            uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, cv);

            if (source != null) {
                OutputStream imageOut = resolver.openOutputStream(uri);
                try {
                    source.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
                } finally {
                    imageOut.close();
                }
            } else {
                // A null bitmap, for example from an unreadable file, would leave an empty row, so
                // the row is removed.
                resolver.delete(uri, null, null);
                uri = null;
            }
        } catch (Exception e) {
            if (uri != null) {
                resolver.delete(uri, null, null);
                uri = null;
            }
        }

        return uri != null ? uri.toString() : null;
    }

    /**
     * Any exception, including no matching activity, is printed and reported as false, so callers
     * can try the next intent. A null intent, from a search image that could not be saved, is
     * reported as false too.
     */
    private boolean tryStartActivity(Context context, Intent intent, Bundle options) {
        if (intent == null) {
            return false;
        }
        try {
            context.startActivity(intent, options);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isUrl(String str) {
        String regex = "(((https|http)?://)?([a-z0-9]+[.]))\\w+[.|\\/]" +
                "([a-z0-9]{0,})?[[.]([a-z0-9]{0,})]+((/[\\S&&[^,;\u4E00-\u9FA5]]+)+)?" +
                "([.][a-z0-9]{0,}+|/?)";
        return Pattern.compile(regex).matcher(str.trim()).matches();
    }

    private Intent buildImageShareIntent(String imgPath) {
        Uri uri;
        String localUriString;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            localUriString = saveBitmapToMediaStore(context.getContentResolver(), bitmap, "search_img.jpg", null);
            if (localUriString == null) {
                return null; // tryStartActivity reports a null intent as false
            }
            uri = Uri.parse(localUriString);
            // Stores the file path behind the new MediaStore row under "cache_img_path".
            new PreferencesFactory().getPreferences(context).edit()
                    .putString("cache_img_path", new ContentUriResolver(context).getFilePath(uri)).apply();
        } else {
            uri = Uri.fromFile(new File(imgPath));
        }
        Intent shareImgIntent = new Intent(Intent.ACTION_SEND);
        shareImgIntent.setType("image/*");
        shareImgIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Binding the intent to the package makes the start throw when that app cannot take it,
        // which moves the launch to the next fallback.
        shareImgIntent.setPackage(packageName);
        shareImgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return shareImgIntent;
    }

    private Intent buildTextShareIntent(String text) {
        Intent shareTextIntent = new Intent(Intent.ACTION_SEND);
        shareTextIntent.setType("text/plain");
        shareTextIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareTextIntent.setPackage(packageName);
        shareTextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return shareTextIntent;
    }

    private Intent buildUrlIntent(String text) {
        // Every "%s" in the template is replaced by the URL-encoded text. For example, a template
        // ending in "q=%s" with text "a b" ends in "q=a%20b".
        String searchUrl = url.replace("%s", Uri.encode(text));
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl));
        urlIntent.setPackage(packageName);
        urlIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return urlIntent;
    }

    /**
     * Clears the cached image, shows the unsupported toast and reopens MainActivity with
     * picture_mode set.
     */
    private void fallbackToPictureSearch() {
        ImgSelector.clearCachedImage(context);
        Toast.makeText(context, R.string.nonsupport_text, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("picture_mode", true);
        context.startActivity(intent);
    }

    String getKey() {
        return key;
    }

    /**
     * An id of -1 skips the "search_<id>" entry; for example, id 3 with key "g" removes
     * "search_3", "g_url" and "g_pkg".
     */
    void deleteSavedSearch(int id) {
        SharedPreferences.Editor sharedPreferencesEditor = new PreferencesFactory().getPreferences(context).edit();
        if (id != -1) {
            sharedPreferencesEditor.remove("search_" + id);
        }
        sharedPreferencesEditor.remove(key + "_url");
        sharedPreferencesEditor.remove(key + "_pkg");
        sharedPreferencesEditor.apply();
    }

    /**
     * The share is tried first. If it fails, the custom action starts, the share is retried after
     * 1000 ms, and a second failure falls back to picture search. If the custom action also fails,
     * the fallback runs at once. The retry rebuilds the intent, so from API 24 it inserts a second
     * MediaStore row.
     */
    void launchImageSearch(final Bundle options, final View view) {
        if (this.packageName != null) {
            if (!tryStartActivity(context, buildImageShareIntent(MyApplication.cacheImagePath), options)) {
                if (tryStartActivity(context, buildAppCageIntent(context, packageName), null)) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!tryStartActivity(context, buildImageShareIntent(MyApplication.cacheImagePath), options)) {
                                fallbackToPictureSearch();
                            }
                        }
                    }, 1000);
                } else {
                    fallbackToPictureSearch();
                }
            }
        } else {
            Toast.makeText(context, "识图需指定应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Three paths: a direct URL when openUrlDirectly is set and the query looks like one,
     * otherwise the URL template if present, otherwise a text share. The delayed retry reuses the
     * path's first intent.
     */
    void launchSearch(final String query, final Bundle options, boolean openUrlDirectly, final View view) {
        // A URL opens with no package set, so any app that handles it can take it.
        if (openUrlDirectly && isUrl(query)) {
            String url = query;
            if (!query.trim().matches("https?://.*")) {
                url = "http://" + query;
            }
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A failure here is only printed; no fallback follows.
            tryStartActivity(context, urlIntent, null);
        } else if (this.url != null) {
            final Intent searchUrlIntent = buildUrlIntent(query);
            if (!tryStartActivity(context, searchUrlIntent, options)) {
                if (!tryStartActivity(context, buildTextShareIntent(query), options)) {
                    // Reached only after both the template intent and the text share fail.
                    if (tryStartActivity(context, buildAppCageIntent(context, packageName), null)) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!tryStartActivity(context, searchUrlIntent, options)) {
                                    Toast.makeText(context, R.string.searchitem_useless_app_toast_text, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, 1000);
                    }
                }
            }
        } else {
            final Intent searchTextIntent = buildTextShareIntent(query);
            if (!tryStartActivity(context, searchTextIntent, options)) {
                if (tryStartActivity(context, buildAppCageIntent(context, packageName), null)) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!tryStartActivity(context, searchTextIntent, options)) {
                                Toast.makeText(context, R.string.searchitem_useless_app_toast_text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1000);
                }
            }
        }
    }

    String getPackageName() {
        return packageName;
    }

    String getUrl() {
        return url;
    }

    /**
     * Only non-null fields are written, so a null url or package leaves any value stored earlier
     * for that key in place.
     */
    void saveToPrefs() {
        SharedPreferences.Editor sharedPreferencesEditor = new PreferencesFactory().getPreferences(context).edit();
        if (url != null) {
            sharedPreferencesEditor.putString(key + "_url", url);
        }
        if (packageName != null) {
            sharedPreferencesEditor.putString(key + "_pkg", packageName);
        }
        sharedPreferencesEditor.apply();
    }
}
