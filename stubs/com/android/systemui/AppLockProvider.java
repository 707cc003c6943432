/*
 * Stand-in for the system UI's app-lock provider behind content://com.android.systemui.applock,
 * a part of the phone's framework that no registry serves. insert() with a "package_name"
 * value locks that package; update() with a "package_name" value answers 1 when it is
 * locked and 0 otherwise. The phone's setup registers it for that authority.
 */
package com.android.systemui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AppLockProvider extends ContentProvider {

    private final Set<String> mLocked = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mLocked.add(values.getAsString("package_name"));
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mLocked.contains(values.getAsString("package_name")) ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
