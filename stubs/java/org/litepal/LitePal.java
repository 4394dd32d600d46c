/*
 * Stand-in for org.litepal.LitePal (LitePal ORM, not served): a small working ORM over the
 * platform SQLite. initialize() takes the application context; each model class (a LitePalSupport
 * subclass) is stored in a table of its lower-cased simple name, created (and given any missing
 * columns) on first use from its fields, so no litepal.xml is read. The database file is
 * "litepal.db".
 */
package org.litepal;

import android.content.Context;

import org.litepal.crud.LitePalSupport;

public class LitePal {

    private LitePal() {
    }

    public static void initialize(Context context) {
        LitePalSupport.Store.init(context);
    }

    /**
     * conditions[0] is the where clause with ? placeholders, the rest are its arguments.
     */
    public static FluentQuery where(String... conditions) {
        FluentQuery query = new FluentQuery();
        query.conditions = conditions;
        return query;
    }

    /**
     * Deletes the rows of modelClass that match the conditions (all rows with none) and returns
     * how many were deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return LitePalSupport.Store.delete(modelClass, conditions);
    }
}
