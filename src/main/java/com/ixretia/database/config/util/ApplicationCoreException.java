package com.ixretia.database.config.util;

import org.idoox.util.WrappedException;

/**
 * Application Core exception.
 * This is a generic Application Core error.
 * In order to utilize localisation without risking message pattern mistake
 * both error code and message are used, the same code can be used for several
 * messages with the same meaning.
 * For extension purposes just reuse unused internal error code values.
 *
 * @see ApplicationCoreErrorCodes
 *
 */
public class ApplicationCoreException extends WrappedException {
  /**
   * Joined with the numeric code to form the bundle key of the default message, e.g. code 11001
   * gives ERROR_11001.
   */
  protected static final String ERROR_PREFIX = "ERROR_";

  /**
   * Every constructor assigns this, so the initial 0 is never what a constructed exception
   * reports.
   */
  protected int errorCode = 0;

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Create a new ApplicationCoreException with the given errorCode.
   *
   * @param errorCode
   *          error code from {@link ApplicationCoreErrorCodes ApplicationCoreErrorCodes}
   */
  public ApplicationCoreException(int errorCode) {
      // The message comes from the bundle under ERROR_ plus the code, so each code used here needs
      // a matching bundle entry.
      this(errorCode, ApplicationCoreBundle
          .getString(ERROR_PREFIX + errorCode));
  }

  /**
   * Create a new ApplicationCoreException with the given detailMessage and errorCode.
   *
   * @param errorCode
   *          error code from {@link ApplicationCoreErrorCodes ApplicationCoreErrorCodes}
   *
   * @param message
   *          the detail message.
   * */
  public ApplicationCoreException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  /**
   * Create a new ApplicationCoreException with the given errorCode and reason.
   *
   * @param errorCode
   *          error code from {@link ApplicationCoreErrorCodes ApplicationCoreErrorCodes}
   */
  public ApplicationCoreException(int errorCode, Throwable reason) {
    // Same bundle lookup as the single-argument constructor; the reason is kept as the wrapped
    // cause.
    this(errorCode,
         ApplicationCoreBundle.getString(ERROR_PREFIX + errorCode),
         reason);
  }

  /**
   * Create a new ApplicationCoreException with the given detailMessage , errorCode and reason.
   *
   * @param errorCode
   *          error code from {@link ApplicationCoreErrorCodes ApplicationCoreErrorCodes}
   *
   * @param message
   *          the detail message.
   * */
  public ApplicationCoreException(int errorCode, String message, Throwable reason) {
    // getMessage later prefixes the code in parentheses, e.g. "(11001) " followed by this message.
    super(message, reason);
    this.errorCode = errorCode;
  }

  /**
   * Returns the detail message string of this throwable with its error code
   * @return String - the detail message string of this throwable with its error code
   */
  public String getMessage() {
    // prepend error code to message
    return "(" + errorCode + ") " + super.getMessage();
  }

}
