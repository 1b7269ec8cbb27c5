package com.ixretia.database.mssql;

import com.ixretia.database.DefaultQuoter;

/**
 * Quoter for MS SQL-SERVER
 *
 */

public class Quoter extends DefaultQuoter {

  /**
   * Quote the string s and prefix the result with N to make it a Unicode literal.
   *
   */
  public String quote(String s, boolean unicode) {
    String result = quote(s);
    // A null from quote(s) stays null; any other result gains a leading N. The unicode flag does
    // not change the result.
    return (result == null) ? null : "N" + result;
  }
  
}
