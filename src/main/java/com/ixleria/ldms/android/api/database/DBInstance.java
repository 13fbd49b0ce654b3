/*
 * Creates one DBService the first time get is called and returns that same instance on every later
 * call.
 */
package com.ixleria.ldms.android.api.database;

public class DBInstance {

    private static DBService dbService;

    public static DBService get() {
        if (dbService == null) {
            dbService = DBServiceImpl.newInstance();
        }
        return dbService;
    }
}
