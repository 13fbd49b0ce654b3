// Stand-in for the ActiveAndroid ORM (not served by Maven Central): base class of a stored row.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of the table named by the subclass's {@link Table}; its {@link Column} fields are read and
 * written by reflection. Dates are stored as milliseconds, booleans as 0/1.
 */
public abstract class Model {
    private static final Map<Class<?>, List<Field>> columnFields = new HashMap<>();

    private Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Inserts the row, or updates it when it was saved or loaded before. Returns its id.
     */
    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getColumnFields(getClass())) {
                String name = getColumnName(field);
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    // Every number, a double or float too, is stored as its long value, so
                    // fractions are lost; ActiveAndroid itself keeps floating-point fields as
                    // REAL.
                    values.put(name, ((Number) value).longValue());
                } else {
                    // Any other value, a Model too, is stored as its toString text; ActiveAndroid
                    // stores a Model field as the referenced row's id.
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = getClass().getAnnotation(Table.class).name();
        if (id == null) {
            id = ActiveAndroid.getDatabase(getClass()).insert(table, null, values);
        } else {
            ActiveAndroid.getDatabase(getClass()).update(table, values, "Id = ?", new String[]{id.toString()});
        }
        return id;
    }

    /**
     * Fills this instance from the current row of the cursor.
     */
    public final void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            for (Field field : getColumnFields(getClass())) {
                int index = cursor.getColumnIndexOrThrow(getColumnName(field));
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(this, null);
                    }
                } else if (type == String.class) {
                    field.set(this, cursor.getString(index));
                } else if (type == Date.class) {
                    field.set(this, new Date(cursor.getLong(index)));
                } else if (type == Boolean.class || type == boolean.class) {
                    field.set(this, cursor.getInt(index) != 0);
                } else if (type == Integer.class || type == int.class) {
                    field.set(this, cursor.getInt(index));
                } else {
                    // Every other type gets a Long here, so an enum, Double or Model field makes
                    // Field.set throw IllegalArgumentException; ActiveAndroid converts these
                    // types.
                    field.set(this, cursor.getLong(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = columnFields.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            columnFields.put(type, fields);
        }
        return fields;
    }

    static String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }
}
