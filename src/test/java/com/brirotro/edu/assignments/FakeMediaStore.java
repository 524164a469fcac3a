/*
 * Serves media queries in tests from the rows handed to install(), which also registers the
 * provider under the authority media. Column names and values are kept in two parallel static
 * lists indexed by row, so each row can have its own set of columns, and a new install replaces
 * all earlier rows. When a selection is given, query() filters by media type and by folder, drops
 * repeated folders for the grouped form, and fills each output row in the order of the projection.
 */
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
 * Test stand-in for the device's media store (authority "media"): answers a query with the rows
 * given to install(), in the columns the query asks for (missing ones are null). The gallery's
 * selections are honoured: "media_type=? ) GROUP BY ( parent" gives one row per folder,
 * "media_type=? and parent=?" one folder's rows.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Static, so that install() and the instance Robolectric creates share the same rows;
     * columns.get(r) names the values in rows.get(r), matched by index.
     */
    private static List<String[]> columns = new ArrayList<>();
    private static List<Object[]> rows = new ArrayList<>();

    /** Each row is its column names and values, alternating: "_data", "/x/a.pdf", "_size", 10L ... */
    public static void install(Object[]... namedRows) {
        columns.clear();
        rows.clear();
        for (Object[] r : namedRows) {
            // The length is halved with integer division, so a row with an odd number of items
            // loses its last one: 5 items give 2 pairs.
            String[] names = new String[r.length / 2];
            Object[] values = new Object[r.length / 2];
            for (int i = 0; i < names.length; i++) {
                // Names must be Strings, or this cast throws ClassCastException.
                names[i] = (String) r[2 * i];
                values[i] = r[2 * i + 1];
            }
            columns.add(names);
            rows.add(values);
        }
        // Registered after the rows are stored, so the provider answers from them at once.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor's columns are exactly the projection, so the projection must not be null.
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> folders = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            // Under any selection, the first argument is compared as text with the row's
            // media_type; a row without media_type compares as "null".
            if (selection != null && !String.valueOf(value(r, "media_type")).equals(selectionArgs[0])) {
                continue;
            }
            String folder = String.valueOf(value(r, "parent"));
            // The grouped form keeps only the first row seen for each folder, in install order:
            // rows with parents p, q, p give two rows. Any other selection needs a second argument
            // and keeps only the rows whose folder equals it.
            if (selection != null && selection.contains("GROUP BY")) {
                if (folders.contains(folder)) {
                    continue;
                }
                folders.add(folder);
            } else if (selection != null && !folder.equals(selectionArgs[1])) {
                continue;
            }
            // Projected columns that the row lacks stay null in the output.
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

    /**
     * Returns null when the row has no such column.
     */
    private static Object value(int row, String column) {
        for (int c = 0; c < columns.get(row).length; c++) {
            if (columns.get(row)[c].equals(column)) {
                return rows.get(row)[c];
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Insert, delete and update change nothing.
     */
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
