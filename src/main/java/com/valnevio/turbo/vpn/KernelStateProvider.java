/*
 * Lets other components read the VPN state through ContentProvider.call. The table operations hold
 * no data: query, getType and insert return null, and delete and update return 0.
 */
package com.valnevio.turbo.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class KernelStateProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * The method getState returns the current snapshot as a Bundle with state, startedAt, message
     * and revision. Any other method name goes to the base implementation.
     */
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if ("getState".equals(method)) {
            return KernelStateStore.getSnapshot().toBundle();
        }
        return super.call(method, arg, extras);
    }
}
