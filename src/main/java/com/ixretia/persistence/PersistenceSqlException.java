package com.ixretia.persistence;

import java.sql.SQLException;

/**
 * Persistence exception wrapping a {@link java.sql.SQLException}.
 * 
 */
public class PersistenceSqlException extends PersistenceException {
  /**
   * Basic constructor.
   */
  public PersistenceSqlException(String message, SQLException cause) {
    super(message, cause);
  }
  
  /**
   * Constructor using a generic message.
   */
  public PersistenceSqlException(SQLException cause) {
    super("SQLException", cause);
  }
  
  /** 
   * Getter for original cause which is java.sql.SQLException.
   */
  public SQLException causeSqlException() {
    // Both constructors accept only an SQLException as cause, so the cast holds for instances
    // built by them.
    return (SQLException)getCause();
  }
}
