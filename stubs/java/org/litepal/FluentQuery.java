/*
 * Stand-in for org.litepal.FluentQuery (LitePal ORM, not served): a query built by
 * LitePal.where(...), run by find().
 */
package org.litepal;

import org.litepal.crud.LitePalSupport;

import java.util.List;

public class FluentQuery {
    String[] conditions;

    FluentQuery() {
    }

    /**
     * Loads the matching rows as new instances of modelClass (made with its no-argument
     * constructor), in row order.
     */
    public <T> List<T> find(Class<T> modelClass) {
        return LitePalSupport.Store.find(modelClass, conditions);
    }
}
