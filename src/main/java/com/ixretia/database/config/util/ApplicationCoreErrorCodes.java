package com.ixretia.database.config.util;

/**
 * The Application Core component error codes.
 * In order to utilize localisation without risking message pattern mistake
 * both error code and message are used, the same code can be used for several
 * messages with the same meaning.
 * For extension purposes just reuse unused internal error code values.
 *
 */
public class ApplicationCoreErrorCodes {

  // base value of all error codes of this component
  public static final int COMPONENT_ID = 11000;

  // Configuration
  public static final int CONFIG_NOT_FOUND = COMPONENT_ID + 1;
  /**
   * Codes are consecutive from COMPONENT_ID + 1, so this one is 11002. ApplicationCoreException
   * builds its default message key as ERROR_ plus the full code (ERROR_11002 here), so changing a
   * value also requires a matching bundle key.
   */
  public static final int CANT_READ_CONFIG_DIR = COMPONENT_ID + 2;
  public static final int MISSING_CONFIG_NAME = COMPONENT_ID + 3;
  public static final int DUPLICATE_CONFIG_NAME = COMPONENT_ID + 4;
  public static final int INVALID_CONFIG_SIGNATURE = COMPONENT_ID + 5;
  public static final int CANT_VERIFY_CONFIG_SIGNATURE = COMPONENT_ID + 6;

  // Interceptor mapping
  public static final int DUPLICATE_INTERCEPTOR_MAPPING = COMPONENT_ID + 7;
  public static final int DUPLICATE_INTERCEPTOR_NAME = COMPONENT_ID + 8;
  public static final int DUPLICATE_INTERCEPTOR_CHAIN = COMPONENT_ID + 9;

  // general
  public static final int CANT_SEND_EMAIL = COMPONENT_ID + 10;
  /**
   * General codes follow the interceptor range: 11000 + 11 = 11011 and 11000 + 12 = 11012.
   */
  public static final int INVALID_CONFIGURATION = COMPONENT_ID + 11;
  public static final int CONFIGURATION_NOT_LOADED = COMPONENT_ID + 12;

}
