/*
 * Serves the camera photo targets that openChooser offers to camera apps: the URI
 * content://com.welvovo.app.cam/<name> is the file <name> inside dir(). The provider is not
 * exported; other apps reach a file only through the URI grants that openChooser hands out.
 */
package com.welvovo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class CamProvider extends ContentProvider {

    /** Folder for camera photos under the app's cache, made when missing. */
    static File dir(Context c) {
        File d = new File(c.getCacheDir(), "cam");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The camera app opens the file for writing, the WebView later for reading.
        File f = new File(dir(getContext()), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
