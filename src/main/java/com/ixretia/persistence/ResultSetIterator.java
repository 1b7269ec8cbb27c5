package com.ixretia.persistence;

/**
 * Iterator for <code>ResultSet</code>
 * <p>
 * This iterator continues into next table row after invoking the
 * method <code>next</code> and returns the row translated into a Java object.
 * </p>
 * <p>
 * <b>Do not use any direct JDBC calls on this resultset.
 * The iterator could not work properly for next calls.</b>
 * </p>
 * 
 */
public interface ResultSetIterator {
  /**
   * Returns true iff iterator has next element.
   */
   public boolean hasNext() throws PersistenceException;

  /**
   * Obtains next element.
   * <p>
   * Method get new row from resultset (i.e. call <code>ResultSet.next()</code>)
   * and fill appropriate object which is returm like value of this method at the end.
   * </p>
   */
   public Object next() throws PersistenceException;

  /**
   * Removes current element.
   * 
   * <p>Removes element got from last <code>next()</code>.
   * If remove is called more than one time between <code>next</code> calls or
   * before the first <code>next</code> call then exception
   * {@link java.lang.IllegalStateException} is thrown.
   * 
   * @throws PersistenceException if remove fails.
   */
   public void remove() throws PersistenceException;
}
