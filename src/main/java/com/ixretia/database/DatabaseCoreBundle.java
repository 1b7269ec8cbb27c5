package com.ixretia.database;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the database core component. Keys ending with _P1 or _P2
 * take one or two parameters ({0}, {1}).
 */
public class DatabaseCoreBundle {

    private static final ResourceBundle bundle =
        ResourceBundle.getBundle("com.ixretia.database.DatabaseCoreBundle");

    public static String getString(String key) {
        return bundle.getString(key);
    }

    public static String getString(String key, String arg) {
        return getString(key, new String[] {arg});
    }

    public static String getString(String key, String[] args) {
        return MessageFormat.format(bundle.getString(key), (Object[]) args);
    }
}
