package com.ixretia.database.config.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the application core component. Keys ending with _P1
 * take one parameter ({0}).
 */
public class ApplicationCoreBundle {

  private static final ResourceBundle bundle =
    ResourceBundle.getBundle("com.ixretia.database.config.util.ApplicationCoreBundle");

  public static String getString(String key) {
    return bundle.getString(key);
  }

  public static String getString(String key, Object arg) {
    return MessageFormat.format(bundle.getString(key), new Object[] {String.valueOf(arg)});
  }
}
