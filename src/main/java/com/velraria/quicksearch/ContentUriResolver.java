/*
 * Maps a uri to a file system path using only its scheme and, for content uris, a single query of
 * the media data column. Callers get null rather than an exception whenever no path is found.
 */
package com.velraria.quicksearch;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file behind a uri: a file uri gives its path, a content uri the _data column of its
 * row. Anything else gives null.
 */
class ContentUriResolver {

    private Context context;

    ContentUriResolver(Context context) {
        this.context = context;
    }

    String getFilePath(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // Only the first row is read. A null cursor or an empty result falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            // Query failures and a missing data column both end here and give null.
            e.printStackTrace();
        }
        return null;
    }
}
