package com.brirotro.edu.assignments;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the device's media store (authority "media"): answers every query with the
 * rows given to install(), in the columns the query asks for (missing ones are null).
 */
public class FakeMediaStore extends ContentProvider {

    private static List<String[]> columns = new ArrayList<>();
    private static List<Object[]> rows = new ArrayList<>();

    /** Each row is its column names and values, alternating: "_data", "/x/a.pdf", "_size", 10L ... */
    static void install(Object[]... namedRows) {
        columns.clear();
        rows.clear();
        for (Object[] r : namedRows) {
            String[] names = new String[r.length / 2];
            Object[] values = new Object[r.length / 2];
            for (int i = 0; i < names.length; i++) {
                names[i] = (String) r[2 * i];
                values[i] = r[2 * i + 1];
            }
            columns.add(names);
            rows.add(values);
        }
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int r = 0; r < rows.size(); r++) {
            Object[] out = new Object[projection.length];
            for (int p = 0; p < projection.length; p++) {
                for (int c = 0; c < columns.get(r).length; c++) {
                    if (columns.get(r)[c].equals(projection[p])) {
                        out[p] = rows.get(r)[c];
                    }
                }
            }
            cursor.addRow(out);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
