package com.ixretia.persistence;

/**
 * Policy which specifies what happens after database failure.
 * 
 */
public interface RetryPolicy {
  /**
   * Method invoked after DML database operation fails.
   * 
   * @param failureNumber
   *          which attempt has failed, first is 1
   * @param failure
   *          which exception attempt failed
   * @return time until next retry, in miliseconds; 
   * if negative value is returned, operation won't be retried and 
   * last exception is rethrown
   */
  long getRetryTimeout(int failureNumber, Exception failure);
}
