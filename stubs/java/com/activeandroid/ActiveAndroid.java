// Stand-in for the ActiveAndroid ORM (not served by Maven Central): opens the app's SQLite database.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the database named by the manifest meta-data AA_DB_NAME (version AA_DB_VERSION). There is
 * no model scanning: each model's table is created the first time its class is used.
 */
public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> createdTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        if (helper != null) {
            return;
        }
        String name = "Application.db";
        int version = 1;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                name = metaData.getString("AA_DB_NAME", name);
                version = metaData.getInt("AA_DB_VERSION", version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep the defaults
        }
        helper = new SQLiteOpenHelper(context.getApplicationContext(), name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created on first use of their model class
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        createdTables.clear();
    }

    /** Whether initialize has opened the database; before that no table holds a row. */
    public static synchronized boolean isOpen() {
        return helper != null;
    }

    /**
     * Returns the open database, with the table of the given model class created if missing.
     */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (createdTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(type.getAnnotation(Table.class).name())
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : Model.getColumnFields(type)) {
                sql.append(", ").append(Model.getColumnName(field))
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }
}
