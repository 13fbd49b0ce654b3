// Stand-in for the ActiveAndroid ORM (not served by Maven Central): start of a DELETE statement.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a statement that removes rows of a model table: {@code new Delete().from(X.class)}.
 */
public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
