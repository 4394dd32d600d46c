package com.prinono.callfree.dao.providers;

import android.database.Cursor;

public class CursorUtils {

    /**
     * Safely get a columnIndex for a cursor column
     * 
     * @param cursor Cursor containing column
     * @param columnName The name of the column
     * @return The column index or -1 if not present in cursor
     */
    private static int getColumnIndexSafe(Cursor cursor, String columnName) {
        // Stays -1 when getColumnIndexOrThrow throws, which is how a missing column is reported.
        int columnIndex = -1;
        try {
            columnIndex = cursor.getColumnIndexOrThrow(columnName);
        } catch (Exception e) {
            //consume the exception
        }
        return columnIndex;
    }

    /**
     * @param cursor Cursor containing column
     * @param columnName The name of the column
     * @return Value of column as int or -1 if column is not present in the cursor
     */
    public static int getInt(Cursor cursor, String columnName) {
        int columnIndex = getColumnIndexSafe(cursor, columnName);
        // A stored -1 looks the same as a missing column to callers.
        return (columnIndex >= 0)?cursor.getInt(columnIndex):-1;
    }

    /**
     * @param cursor Cursor containing column
     * @param columnName The name of the column
     * @return Value of column as long or -1 if column is not present in the cursor
     */
    public static long getLong(Cursor cursor, String columnName) {
        int columnIndex = getColumnIndexSafe(cursor, columnName);
        return (columnIndex >= 0)?cursor.getLong(columnIndex):-1;
    }

    /**
     * @param cursor Cursor containing column
     * @param columnName The name of the column
     * @return Value of column as string or null if column is not not present in cursor
     */
    public static String getString(Cursor cursor, String columnName) {
        int columnIndex = getColumnIndexSafe(cursor, columnName);
        // null means either the column is missing or the stored value is SQL NULL.
        return (columnIndex >= 0)?cursor.getString(columnIndex):null;
    }
}
