// Stand-in for the ActiveAndroid ORM (not served by Maven Central): start of a SELECT query.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query that loads rows of a model table: {@code new Select().from(X.class)}.
 */
public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
