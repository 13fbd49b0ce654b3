// Stand-in for the ActiveAndroid ORM (not served by Maven Central): the table part of a query, run on SQLite.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT or DELETE on one model table. Each where clause is joined with AND; its values are
 * bound as SQL parameters.
 */
public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<>();

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        for (Object arg : args) {
            arguments.add(String.valueOf(arg));
        }
        return this;
    }

    /**
     * Runs the statement: a SELECT returns all matching rows, a DELETE returns null.
     */
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase(type).delete(tableName(), whereClause(), whereArgs());
            return null;
        }
        return query(null);
    }

    /**
     * Returns the first matching row of a SELECT, or null when none matches.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query(String limit) {
        List<T> rows = new ArrayList<>();
        if (!ActiveAndroid.isOpen()) {
            return rows;
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase(type);
        Cursor cursor = db.query(tableName(), null, whereClause(), whereArgs(), null, null, null, limit);
        try {
            while (cursor.moveToNext()) {
                Model row = type.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add((T) row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    private String tableName() {
        return type.getAnnotation(Table.class).name();
    }

    private String whereClause() {
        return where.length() > 0 ? where.toString() : null;
    }

    private String[] whereArgs() {
        return arguments.isEmpty() ? null : arguments.toArray(new String[0]);
    }
}
