/*
 * Builds its manager lazily on the first getInstance call and returns that same one afterwards;
 * the synchronized method keeps two racing threads from building two.
 */
package com.solnetro.db.manager;

/**
 * The pool of the failed-call and media-IP writes: a second DBManagerImpl on the same settings.
 */
public class DBManagerFailed {

    private static DatabaseManager instance = null;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DBManagerImpl();
        }
        return instance;
    }
}
