package com.st.microxplorer.plugins.updater.engine;

/**
 * Updater engine constants
 */
public interface UpdaterConstants {

  /**
   * the source isn't in the server error type
   */
  public static final int Updater_ReturnNotFoundCte = 0;

  /**
   * the source is in the server error type
   */
  public static final int Updater_ReturnFoundCte = 1;

  /**
   * the source is reserved error type
   */
  public static final int Updater_ReturnBusyCte = 2;

  /**
   * the source is not exists error type
   */
  public static final int Updater_ReturnNotExistCte = 3;

  /**
   * the local source is old that the server source error type
   */
  public static final int Updater_ReturnFoundOldCte = 4;

  /**
   * the software  is in used error type
   */
  public static final int Updater_ReturnStandAloneBusyCte = 5;

  /**
   * the local source release is same as the server release source error type
   */
  public static final int Updater_ReturnFoundSameReleaseCte = 6;

  /**
   * small software version error type
   */
  public static final int Updater_ReturnSmallSoftVersionCte = 7;

  /**
   * the source isn't in the server but is in the local  error type
   */
  public static final int Updater_ReturnNotFoundButLocalCte = 8;

  /**
   * error in order structure  type
   */
  public static final int Updater_ReturnErrorOnOrderCte = 9;

  /**
   * the source is seccessfull loaded error type
   */
  public static final int Updater_ReturnSuccessCte = 10;

  /**
   * error in downloading error type
   */
  public static final int Updater_ReturnErrorDownloadCte = 11;

  /**
   * error in package unsupported by target error type
   */
  public static final int Updater_ReturnErrorPackUnsupportedCte = 12;

  /**
   * error in proxy authentication
   */
  public static final int Updater_ReturnErrorProxyAuthenticationCte = 13;

  /**
   * timeout reached
   */
  public static final int Updater_ReturnErrorTimeoutCte = 14;

  /**
   * invalid URL navigated
   */
  public static final int Updater_ReturnErrorInvalidUrlCte = 15;

  /**
   * User cancel
   */
  public static final int Updater_ReturnErrorUserCancelCte = 16;

  /**
   * Access forbidden
   */
  public static final int Updater_ReturnErrorAccessForbiddenCte = 17;

  /**
   * Service unavailable
   */
  public static final int Updater_ReturnErrorServiceUnavailableCte = 18;

  /**
   * Bad MD5 checksum
   */
  public static final int Updater_ReturnErrorBadMD5Cte = 19;

  /**
   * Error while writing file in temporary directory
   */
  public static final int Updater_ReturnErrorFileWriteCte = 20;

  /**
   * Error not initialized
   */
  public static final int Updater_ReturnErrorNotInitializedCte = 21;

  /**
   * Error unable to connect to host
   */
  public static final int Updater_ReturnErrorConnectionCte = 22;

 /**
  * Server PDSC Unknown
  */
 public static final int Updater_ReturnErrorPackUnknownCte = 23;

 /**
  * Server PDSC incompatible
 */
 public static final int Updater_ReturnErrorPackIncompatibleCte = 24;

  /**
   * Data refresh type none
   */
  public static final int Updater_DataRefreshType_None = 0;

  /**
   * Data refresh type data only: no help
   */
  public static final int Updater_DataRefreshType_DataOnly = 1;

  /**
   * Data refresh type data and documentation
   */
  public static final int Updater_DataRefreshType_DataDocs = 2;

  /**
   * Force the download of the URL files
   */
  public static final int Updater_LoadUrlFilesForceDownLoadCte = 0;

  /**
   * Download the file if newer on the server or not present locally
   */
  public static final int Updater_LoadUrlFilesDownLoadIfNewerCte = 1;

  /**
   * Download if the file is not present locally
   */
  public static final int Updater_LoadUrlFilesDownLoadIfNotExistsCte = 2;

 /**
  * Default http connection timeout in ms = 45 seconds
  */
  public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT =  45000 ;
 /**
  * Default http read timeout in ms = 45 seconds
  */
  public static final int DEFAULT_HTTP_READ_TIMEOUT = 45000;
}
