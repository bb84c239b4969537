/*
 * Downloads update files over HTTP, HTTPS and FTP, applying the user's stored proxy settings
 * before each connection. readHttpFile and getHttpFileSize both go through openHttpConnexion,
 * which reloads preferences through defineProxy and readProxyParameters, installs a JVM-wide
 * Authenticator, follows redirects recursively and records its outcome in openConnectionErrorCode
 * and openErrorSentence. Callers copy that outcome into errorSentence, which getErrorMessage and
 * isFatalError later report. Downloads stream into a ".tmp" file while feeding an MD5 digest and
 * firing progress events, and the temp file replaces the target only on success. FTP use follows
 * the order openFtpConnexion, readFtpFile, closeFtpConnexion, sharing ftpClient; stopReadHttpFile
 * sets a volatile flag that the HTTP paths poll.
 */
package com.st.microxplorer.plugins.updater.engine;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;

import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An instance keeps the outcome of its last request in fields, so every HTTP call resets them
 * first and the getters describe only the most recent call; proxy and authentication changes made
 * here go through System properties and Authenticator.setDefault, which act on the whole JVM.
 */
public class ServerAccessManage implements EngineConstants, GuiConstants {
  // =========================== private and protected definitions
  // ===================================
  static final Logger log = LogManager.getLogger(ServerAccessManage.class.getName());

  /**
   * Header name paired with MX_BROWSER_AGENT_ID; setConnectionProperties adds this header to every
   * HTTP and HTTPS connection this class opens.
   */
  private static final String MX_BROWSER_HTTP_AGENT = "User-Agent";
  // Same id sent for all http request, to identify more easily at server side
  private static final String MX_BROWSER_AGENT_ID = "STM32CubeMX/6.x";

  /**
   * Standard JDK networking property; defineProxy sets it to "true" in system proxy mode and to
   * "false" in manual or no-proxy mode.
   */
  private static final String PROPERTY_SYSTEM_PROXY = "java.net.useSystemProxies";
  /**
   * Prefix for full stack traces, which the catch blocks log only when trace level is enabled.
   */
  private static final String ERROR_EXCEPTION_TRACE = "Exception trace: ";

  // values for http request methods and retry count
  private static final int USE_GET_REQUEST_METHOD = 1;
  /**
   * openHttpConnexion sends HEAD only for this value, as getHttpFileSize requests, so no body is
   * transferred; every other value falls back to GET.
   */
  private static final int USE_HEAD_REQUEST_METHOD = 2;
  /**
   * Retry budget for the loops in readHttpFile and getHttpFileSize: with retry enabled the counter
   * starts at 0, giving one extra attempt (two in total); with retry disabled it starts at this
   * value and the loop never runs.
   */
  private static final int MAX_RETRY_COUNT = 1;
  // Internal response code used when the request is cancelled by the user
  private static final int USER_REQUEST_CANCEL = -1;

  // value for proxy information
  private static final String PROXY_INFO_TYPE = "proxytype";
  /**
   * Keys of the map built by getProxyInfos; every branch of its switch puts all five keys, so
   * callers can read each one without a missing-key check.
   */
  private static final String PROXY_INFO_USERNAME = "username";
  private static final String PROXY_INFO_PASSWORD = "password";
  private static final String PROXY_INFO_HOSTNAME = "hostname";
  private static final String PROXY_INFO_PORT = "port";

  /**
   * openHttpConnexion recurses with depth + 1 and follows a redirect only while depth < 4, so the
   * first request plus at most four redirects are tried before HTTP_CONNECT_ERROR.
   */
  private static final int MAX_REDIRECT_COUNT = 4;
  /**
   * 307 has no named constant in HttpURLConnection; it is handled exactly like 301, 302 and 303.
   */
  private static final int HTTP_TEMP_REDIRECT = 307;

  // buffer size value : used as index (* 1024 in buffersize)
  private static final int BUFFER_SIZE = 8 * 1024;

  // Ttl cache default value : 5 minutes, to avoid to many time consumer request
  private static final long CACHE_TTL_5MINUTES = (5 * 60 * 1000);

  // immutable definition List of error list that could be considered as
  // temporary and some retry could be applied
  private static final List<Integer> RETRYABLE_ERROR_LIST =
      Arrays.asList(HTTP_CONNECT_TIMEOUT, HTTP_UNAVAILABLE_ERROR, HTTP_CLIENT_TIMEOUT_ERROR, HTTP_GATEWAY_ERROR);

  // immutable definition List of error list that could be considered as fatal
  private static final List<Integer> FATAL_ERROR_LIST =
      Arrays.asList(HTTP_CONNECT_FORBIDDEN, HTTP_CONNECT_NOT_FOUND, HTTP_USER_CANCEL, HTTP_CONNECT_INV_PROT,
          HTTP_CONNECT_INV_URL, HTTP_CONNECT_ERROR, HTTP_CONNECT_INV_SERVICE);

  // =========================== private attributes
  // =====================================
  private UserPreferencesManager userPreferencesMgr;
  /**
   * Null until openFtpConnexion creates either an FTPHTTPClient or a plain FTPClient; readFtpFile
   * and closeFtpConnexion act on whichever instance was last created.
   */
  private FTPClient ftpClient;
  /**
   * One digest reused for every download: readHttpFile resets it before streaming and calls
   * digest() in its finally block, which fills byteHashCode and resets it again.
   */
  private MessageDigest messageMD5;

  /**
   * Size of the read buffer allocated per download, between 1 KB and 4 MB as decided by
   * setBufferSize.
   */
  private int bufferSize;
  /**
   * Connection and read timeouts in milliseconds, applied to each new connection; setHttpTimeOut
   * changes only connections opened after the call.
   */
  private int httpConnectionTimeOut = UpdaterConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT;
  private int httpReadTimeOut = UpdaterConstants.DEFAULT_HTTP_READ_TIMEOUT;
  /**
   * Loaded from preferences by readProxyParameters on every connection; in system proxy mode
   * defineProxy then overwrites both fields with the detected proxy until the next reload.
   */
  private String httpProxyName;
  private String httpProxyPort;
  /**
   * Used for proxy authentication through SimpleAuthenticator and as the proxy credentials of
   * FTPHTTPClient.
   */
  private String userLoggin;
  private String userPassword;
  /**
   * Copied from the HTTP proxy values only when proxy usage is ProxyUse_AllUseCte; otherwise
   * readProxyParameters leaves whatever was stored before, which is null on a fresh instance.
   */
  private String ftpProxyName;
  private String ftpProxyPort;
  /**
   * Message for the last public operation, returned by getErrorMessage; readHttpFile and
   * getHttpFileSize clear it first, so it stays empty when they succeed.
   */
  private String errorSentence;
  /**
   * Written by openHttpConnexion only, then copied into errorSentence by its callers when no
   * connection is returned.
   */
  private String openErrorSentence;
  /**
   * Raw values from preferences, except that readProxyParameters may downgrade proxyType to
   * ProxyType_NoProxyCte.
   */
  private int proxyType;
  private int proxyUse;
  private int proxyAuth;
  /**
   * Outcome of the last openHttpConnexion call, read by the retry loops through isRetryAbleError
   * and by isFatalError.
   */
  private int openConnectionErrorCode;
  /**
   * True only when the MD5 algorithm was found at construction; the download loop and getLastMD5
   * skip hashing when false.
   */
  private boolean hashPossible;
  /**
   * Volatile so a stopReadHttpFile call from another thread is seen by the download loop; set by
   * stopReadHttpFile and not cleared anywhere in this class, so later HTTP requests on the same
   * instance also end as cancelled.
   */
  private volatile boolean stopDownLoad;
  /**
   * Read at the start of each HTTP request to choose the retry budget.
   */
  private boolean retryOnTimeout = true;
  /**
   * Digest of the last download, including partial or failed ones, written in readHttpFile's
   * finally block and read by getLastMD5.
   */
  private byte[] byteHashCode;
  /**
   * Built lazily by getExtendedSystemProxyList and then reused, so its PAC cache survives across
   * requests.
   */
  private ProxyFinder proxyFinder = null;

  // =========================== constructor(s)
  // ===================================
  public ServerAccessManage(UserPreferencesManager userPreferencesManager) {
    userPreferencesMgr = userPreferencesManager;
    ftpClient = null;
    errorSentence = "";
    openConnectionErrorCode = HTTP_CONNECT_NONE;

    try {
      // setBufferSize already handles unparsable values itself; this fallback covers anything else
      // it throws, such as a SecurityException when reading the environment.
      bufferSize = setBufferSize();
    } catch (Exception e) {
      log.warn("Buffer size value not changed, keeping default one");
      bufferSize = BUFFER_SIZE;
    }
    byteHashCode = null;
    hashPossible = false;
    stopDownLoad = false;
    try {
      // If no provider offers MD5, hashPossible stays false, downloads run without hashing and
      // getLastMD5 returns an empty string.
      messageMD5 = MessageDigest.getInstance("MD5");
      hashPossible = true;
    } catch (NoSuchAlgorithmException e) {
      log.warn("MD5 Calculation is not possible.");
    }
  }

  //
  // FUNCTION : setBufferSize
  //
  // DESCRIPTION :
  // Evaluate if environment or property defines an override value for buffer size
  // otherwise keep the default one that is BUFFER_SIZE value
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // int : buffer size value in byte
  //
  private int setBufferSize() {
    // Works in KB blocks: the default BUFFER_SIZE of 8192 bytes gives 8.
    int blockSize = BUFFER_SIZE / 1024;
    // The environment variable wins; the system property with the same name is consulted only when
    // the variable is not set.
    String userDefinedValue = System.getenv("MX_UPDATER_BUFFER_SIZE");
    if (userDefinedValue == null) {
      userDefinedValue = System.getProperty("MX_UPDATER_BUFFER_SIZE");
    }
    if (userDefinedValue != null) {
      log.debug("User defined value: " + userDefinedValue);
      try {
        // The value is read as a number of KB: "64" gives 65536 bytes, while "0" or "5000" fall
        // outside 1..4096 and revert to 8, and "abc" throws, leaving blockSize at 8.
        blockSize = Integer.parseInt(userDefinedValue);
        if ((blockSize > 4 * 1024) || (blockSize < 1)) {
          log.debug("Incorrect user defined value: default value to be used instead");
          blockSize = BUFFER_SIZE / 1024;
        }
      } catch (NumberFormatException e) {
        log.debug("Wrong value defined: " + userDefinedValue);
        // No action: default value then used
      }
    }
    log.debug("Buffer size finally used for transfers: " + blockSize * 1024 + " bytes");
    // The upper bound 4096 * 1024 = 4194304 keeps this product well inside int range.
    return blockSize * 1024;

  }

  //
  // FUNCTION : enableRetryOnTimeOut
  //
  // DESCRIPTION:
  // Enable or disable retry on timeout
  //
  // PARAMETERS :
  // boolean retry : true for enable, else false
  //
  // RETURN VALUE :
  // None
  //
  public void enableRetryOnTimeOut(boolean retry) {
    // Takes effect at the start of the next readHttpFile or getHttpFileSize call, not on a request
    // already running.
    retryOnTimeout = retry;
  }

  //
  // FUNCTION : setHttpTimeOut
  //
  // DESCRIPTION:
  // Set the http connection and read time out in milliseconds
  //
  // PARAMETERS :
  // int httpConnectionTimeOut
  // int httpReadTimeOut
  //
  // RETURN VALUE :
  // None
  //
  public void setHttpTimeOut(int httpConnectionTimeOut, int httpReadTimeOut) {
    // Passed unchanged to setConnectTimeout and setReadTimeout on later connections: 0 means wait
    // forever, and a negative value makes those setters throw IllegalArgumentException, which
    // openHttpConnexion reports as HTTP_CONNECT_ERROR.
    this.httpConnectionTimeOut = httpConnectionTimeOut;
    this.httpReadTimeOut = httpReadTimeOut;
  }

  //
  // FUNCTION : isRetryOnTimeOutEnabled
  //
  // DESCRIPTION:
  // return the retry on timeout parameter
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // boolean : true if retry is enabled
  //
  public boolean isRetryOnTimeOutEnabled() {
    return retryOnTimeout;
  }

  //
  // FUNCTION : getProxyInfos
  //
  // DESCRIPTION :
  // Get proxy informations to display it to user or for any other purpose.
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // Map<String, String> : map containing proxy informations (type, hostname, port, username,
  // password)
  // - if type is "none", other value are empty
  // - if type is "manual", infos are based configure hostname, port, username and password
  // Otherwise (type "system"), the system proxy is searched: if found, it provide hostname and port
  // if not found , hostname and port are empty. Username and password are filled manually or not
  // according
  // whether proxy authentication is used or not, and values from configuration if yes
  //
  public Map<String, String> getProxyInfos() {
    // Builds a display view of the proxy configuration without changing any System property or the
    // default Authenticator, unlike defineProxy.
    String systemProxyHostname = "";
    String systemProxyport = "";
    Map<String, String> proxyInfoMap = new HashMap<String, String>();

    // false skips userPreferencesMgr.reload(), so the values come from the preferences already
    // loaded.
    readProxyParameters(false);

    switch (proxyType) {
      case ProxyType_SystemProxyCte:
        log.debug("Using System Proxy");
        proxyInfoMap.put(PROXY_INFO_TYPE, "system");
        // Provisional credentials; both outcomes of the detection below overwrite them again.
        if (proxyAuth == ProxyAuth_UserAuthCte) {
          proxyInfoMap.put(PROXY_INFO_USERNAME, userLoggin);
          proxyInfoMap.put(PROXY_INFO_PASSWORD, userPassword);
        } else {
          proxyInfoMap.put(PROXY_INFO_USERNAME, "");
          proxyInfoMap.put(PROXY_INFO_PASSWORD, "");
        }

        boolean systemProxyFound = false;
        // An empty address makes ProxyFinder probe a fixed placeholder URL, so a PAC script is
        // evaluated for a generic HTTP target rather than a real update URL.
        List<Proxy> proxyList = getExtendedSystemProxyList("");

        if (proxyList != null) {
          int lindex = 0;
          int lsize = proxyList.size();
          // Stops at the first DIRECT entry or the first HTTP entry that has an address; SOCKS
          // entries are skipped. A DIRECT first entry counts as found, leaving hostname and port
          // as empty strings under type "system".
          while (!systemProxyFound && (lindex < lsize)) {
            Proxy proxyLoop = proxyList.get(lindex);
            Proxy.Type systemProxyType = proxyLoop.type();
            switch (systemProxyType) {
              case DIRECT: {
                systemProxyFound = true; // Stop at First entry
                break;
              }
              case HTTP: {
                InetSocketAddress socketAddress = (InetSocketAddress) proxyLoop.address();
                if (socketAddress != null) {
                  systemProxyHostname = socketAddress.getHostName();
                  systemProxyport = Integer.toString(socketAddress.getPort());
                  log.debug("System Proxy : host (" + systemProxyHostname + ") port ("
                      + systemProxyport + ")");
                  systemProxyFound = true;
                }
                break;
              }
              default: {
                // Other proxy types are not used
                break;
              }
            }
            lindex++;
          }
        }
        // Without any usable entry the credentials are blanked too, even when proxy authentication
        // is configured.
        if (!systemProxyFound) {
          log.warn("No System Proxy available");
          proxyInfoMap.put(PROXY_INFO_USERNAME, "");
          proxyInfoMap.put(PROXY_INFO_PASSWORD, "");
          proxyInfoMap.put(PROXY_INFO_HOSTNAME, "");
          proxyInfoMap.put(PROXY_INFO_PORT, "");
        } else {
          proxyInfoMap.put(PROXY_INFO_HOSTNAME, systemProxyHostname);
          proxyInfoMap.put(PROXY_INFO_PORT, systemProxyport);
          if (proxyAuth == ProxyAuth_UserAuthCte) {
            proxyInfoMap.put(PROXY_INFO_USERNAME, userLoggin);
            proxyInfoMap.put(PROXY_INFO_PASSWORD, userPassword);
          } else {
            proxyInfoMap.put(PROXY_INFO_USERNAME, "");
            proxyInfoMap.put(PROXY_INFO_PASSWORD, "");
          }
        }
        break;
      // Port may be the "8080" default filled in by readProxyParameters; a manual type with an
      // empty hostname was already downgraded to no proxy there unless usage is
      // ProxyUse_AllUseCte.
      case ProxyType_ManualProxyCte: {
        log.debug("Using manual Proxy");
        proxyInfoMap.put(PROXY_INFO_TYPE, "manual");
        proxyInfoMap.put(PROXY_INFO_HOSTNAME, httpProxyName);
        proxyInfoMap.put(PROXY_INFO_PORT, httpProxyPort);
        if (proxyAuth == ProxyAuth_UserAuthCte) {
          proxyInfoMap.put(PROXY_INFO_USERNAME, userLoggin);
          proxyInfoMap.put(PROXY_INFO_PASSWORD, userPassword);
        } else {
          proxyInfoMap.put(PROXY_INFO_USERNAME, "");
          proxyInfoMap.put(PROXY_INFO_PASSWORD, "");
        }
        break;
      }
      default: {
        log.debug("Using No Proxy");
        proxyInfoMap.put(PROXY_INFO_TYPE, "none");
        proxyInfoMap.put(PROXY_INFO_HOSTNAME, "");
        proxyInfoMap.put(PROXY_INFO_PORT, "");
        // Username and password for proxy should be empty here
        proxyInfoMap.put(PROXY_INFO_USERNAME, "");
        proxyInfoMap.put(PROXY_INFO_PASSWORD, "");

        break;
      }
    }
    return proxyInfoMap;
  }

  //
  // FUNCTION : applyProxySettingsAndAuthentication
  //
  // DESCRIPTION :
  // Force re-apply of proxy settings
  // As it is used by several other functions, code has been put in a local private function
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // None
  //
  public void applyProxySettingsAndAuthentication() {
    // An empty address means system proxy detection uses the generic placeholder URL instead of a
    // real target.
    applyProxySettingsAndAuthentication("");
  }

  //
  // FUNCTION : applyProxySettingsAndAuthentication
  //
  // DESCRIPTION :
  // Force re-apply of proxy settings
  //
  // PARAMETERS :
  // String address : address url for system proxy management
  //
  // RETURN VALUE :
  // None
  //
  private void applyProxySettingsAndAuthentication(String address) {
    // Reloads preferences and rewrites the JVM-wide proxy properties before credentials are
    // chosen, because proxyAuth and the login fields come from that same reload.
    defineProxy(address);

    // Define user login and password for proxy or server authentication
    if (proxyAuth == ProxyAuth_UserAuthCte) {
      // Authenticator.setDefault replaces the handler for the whole JVM, so these credentials
      // answer every later authentication challenge in the process; passing null removes any
      // handler a previous call installed.
      Authenticator.setDefault(new SimpleAuthenticator(userLoggin, userPassword));
    } else {
      Authenticator.setDefault(null);
    }
  }

  //
  // FUNCTION : readHttpFile
  //
  // DESCRIPTION :
  // Connects to an HTTP address and downloads selected file to destination specified filename
  //
  // PARAMETERS :
  // String serverFileAddress
  // String fullFileName
  // float fileSize
  // PropertyChangeSupport signalSupport
  //
  // RETURN VALUE :
  // int : error code
  //
  public int readHttpFile(String serverFileAddress, String fullFileName, float fileSize,
      PropertyChangeSupport signalSupport) {
    // Returns one of HTTP_READ_SUCCESS, HTTP_USER_CANCEL, HTTP_READ_ERROR, HTTP_READ_TIMEOUT,
    // HTTP_FILE_WRITE_ERROR or, when no connection was obtained, the code set by
    // openHttpConnexion; errorSentence explains the failure.
    int timeoutRetryCount = 0;
    BufferedOutputStream bufferWriter = null;
    BufferedInputStream bufferReader = null;
    HttpURLConnection urlConnection = null;
    // Allocated per call, sized by bufferSize, so each read returns at most bufferSize bytes.
    byte[] byteBuffer = new byte[bufferSize];
    float totalCount = 0;
    float fTotalSize = fileSize;
    String fileName = "";
    String totalSize = "";
    String sizeDisplay;
    // progressBarNumber stays 0 and is passed as the old value of every event;
    // PropertyChangeSupport does not fire when old and new values are equal and non-null, so a
    // progress value of 0 is never delivered, which is why percent starts at 1.
    Integer counter = 0;
    Integer progressBarNumber = 0;
    Integer percent = 1;
    int errorCode = HTTP_CONNECT_NONE;
    // Starting at 17 makes the first remaining-time estimate appear on the fifth chunk (counter
    // 21), then every 21 chunks after the reset to 0; until then the estimate text is empty.
    int updateCounter = 17;
    String remainingTime;

    boolean debugmode = log.isDebugEnabled();
    long dateStart, dateStop;

    openConnectionErrorCode = HTTP_CONNECT_NONE;
    // With retry disabled the counter starts at MAX_RETRY_COUNT, so the retry loop below exits at
    // once.
    if (retryOnTimeout) {
      timeoutRetryCount = 0;
    } else {
      timeoutRetryCount = MAX_RETRY_COUNT;
    }

    // An empty or null address is only logged; the request still runs and openHttpConnexion
    // reports it as an invalid URL.
    if ((serverFileAddress != null) && !serverFileAddress.isEmpty()) {
      log.debug("readHttpFile  :" + serverFileAddress);
    } else {
      log.error("Invalid url address for read file request");
    }

    // Connection to the HTTP Server
    if (signalSupport != null) {
      // Keeps the text after the last '/', e.g. "/tmp/dl/pkg.zip" gives "pkg.zip"; without a '/'
      // lastIndexOf returns -1 and the whole name is kept. fileName stays empty when no
      // signalSupport is given.
      fileName = fullFileName.substring(fullFileName.lastIndexOf('/') + 1);
      signalSupport.firePropertyChange("Dialog_SetText", progressBarNumber,
          "Connection to HTTP Server ...");
    }

    // The download is written beside the target and renamed onto it only after a complete,
    // error-free transfer.
    String fullTempFileName = fullFileName + ".tmp";

    errorSentence = "";
    // Depth 0 starts the redirect count for openHttpConnexion.
    urlConnection = openHttpConnexion(serverFileAddress, USE_GET_REQUEST_METHOD, 0);
    errorCode = openConnectionErrorCode;

    // Only codes in RETRYABLE_ERROR_LIST are retried, immediately and with no delay; a cancel
    // stops further attempts.
    while (!stopDownLoad && (urlConnection == null) && isRetryAbleError(errorCode)
        && (timeoutRetryCount < MAX_RETRY_COUNT)) {
      if (debugmode) {
        log.debug("Retrying access on timeout...");
      }
      urlConnection = openHttpConnexion(serverFileAddress, USE_GET_REQUEST_METHOD, 0);
      errorCode = openConnectionErrorCode;
      timeoutRetryCount++;
    }

    if (urlConnection != null) {
      // Launch the Download of File
      try {
        // A non-null connection from openHttpConnexion has already returned 200, possibly after
        // redirects, and HttpURLConnection caches the status after the first call, so this
        // normally reads the stored code without new network I/O.
        int responseCode = urlConnection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
          log.error("Unexpected HTTP response Code (" + responseCode + ")");
          errorCode = HTTP_READ_ERROR;
          errorSentence = "Problem during Download of File";
        }
      } catch (SocketTimeoutException timeOutException) {
        log.error("Timeout " + timeOutException.getMessage() + " for url : " + serverFileAddress);
        errorCode = HTTP_CONNECT_TIMEOUT;
        errorSentence = "Problem, Http timeout";
      }

      catch (Exception ex) {
        log.error("Unexpected Exception " + ex.getMessage() + " for url : " + serverFileAddress);
        errorCode = HTTP_CONNECT_INV_PROT;
        errorSentence = "Unknown or unsuppoorted protocol.";
      }

      // errorCode still equals the connection success code only when the status check above did
      // not fail; the download changes it to HTTP_READ_SUCCESS or an error code.
      if (errorCode == HTTP_CONNECT_SUCCESS) {
        if (signalSupport != null) {
          // A fileSize of 0 means unknown; getContentLengthLong returns -1 when the server sends
          // no Content-Length, and then the progress dialog is switched to indeterminate mode.
          if (fTotalSize == 0) {
            // Try to get fileSize if not provided
            fileSize = urlConnection.getContentLengthLong();
            log.trace("Content length : " + fileSize);
            if (fileSize != -1) {
              fTotalSize = fileSize;
            }
          }
          if (fTotalSize == 0) {
            signalSupport.firePropertyChange("Dialog_SetInde", progressBarNumber, true);
          } else {
            signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);
            // The total uses decimal units (hexa false) while downloaded amounts use binary units,
            // e.g. 2,500,000 bytes shows as "2.5 MBytes" here but as "2.4 MBytes" in the progress
            // text.
            totalSize = " / " + valueString(fTotalSize, false);
            sizeDisplay = "0 Bytes" + totalSize;
            signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber,
                sizeDisplay);
          }
        }

        try {
          String sentence = "Download File " + fileName;
          log.info(sentence);
          if (signalSupport != null) {
            signalSupport.firePropertyChange("Dialog_SetText", true, sentence);
          }

          // Clears any state left from a previous download so the digest covers only this file.
          if (hashPossible) {
            messageMD5.reset();
          }

          log.debug("Start download");

          // Start time used by computeRemainingSeconds for every estimate in this download.
          dateStart = new Date().getTime();
          remainingTime = "";

          long totalReadCount = 0;
          bufferReader = new BufferedInputStream(urlConnection.getInputStream());
          // FileOutputStream creates the temp file or truncates one left from an earlier attempt.
          bufferWriter = new BufferedOutputStream(new FileOutputStream(new File(fullTempFileName)));

          do {
            // read blocks until at least one byte arrives, the stream ends (-1) or the read
            // timeout throws SocketTimeoutException.
            counter = bufferReader.read(byteBuffer);

            if (debugmode) {
              totalReadCount += counter;
              if (log.isTraceEnabled()) {
                log.trace("Read Count = " + counter + "  total = " + totalReadCount);
              }
            }

            // Only the bytes actually read are written and hashed, since the last chunk usually
            // fills just part of the buffer.
            if (counter != -1) {
              bufferWriter.write(byteBuffer, 0, counter);
              if (hashPossible) {
                messageMD5.update(byteBuffer, 0, counter);
              }
              if (signalSupport != null) {
                totalCount += counter;
                if ((signalSupport != null) && (fTotalSize != 0)) {
                  // Computed in float and truncated, e.g. 3,000,000 of 12,000,000 bytes gives 25.
                  percent = (int) (totalCount * 100 / fTotalSize);
                  signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber,
                      percent);
                  sizeDisplay = valueString(totalCount, true) + totalSize;
                  if (updateCounter > 20) {
                    remainingTime =
                        humanReadableRemainingTime(computeRemainingSeconds(dateStart, (long) totalCount, (long) fTotalSize));
                    updateCounter = 0;
                  }
                  StringBuilder sb = new StringBuilder(sizeDisplay);
                  sb.append("  ");
                  sb.append(remainingTime);
                  signalSupport.firePropertyChange("Dialog_SetProgressText",
                      progressBarNumber, sb.toString());
                  updateCounter++;
                }
              }
            }
          } while ((counter != -1) && !stopDownLoad);

          if (debugmode) {
            log.debug("Read Count = " + counter + "  total = " + totalReadCount);
            dateStop = new Date().getTime();
            log.debug("Read http file execution time : " + (dateStop - dateStart) + " ms.");
          }

          // A cancelled loop is reported as HTTP_USER_CANCEL, so the partial temp file is deleted
          // below.
          if (!stopDownLoad) {
            errorCode = HTTP_READ_SUCCESS;
          } else {
            errorCode = HTTP_USER_CANCEL;
          }
        } catch (SocketTimeoutException timeOutException) {
          log.error("Timeout Exception during http download :" + timeOutException.getMessage());
          log.debug("Timeout value : " + urlConnection.getReadTimeout());
          errorSentence = "Problem, Http timeout";
          errorCode = HTTP_READ_TIMEOUT;
        } catch (IOException ioException) {
          log.error("IOException during http download : " + ioException.getMessage());
          errorSentence = "Problem during Download of File";
          errorCode = HTTP_READ_ERROR;
          if (log.isTraceEnabled()) {
            log.error(ERROR_EXCEPTION_TRACE, ioException);
          }
        } catch (Exception ex) {
          log.error("Exception during http download :" + ex.getMessage());
          errorSentence = "Problem during Download of File";
          errorCode = HTTP_READ_ERROR;
          if (log.isTraceEnabled()) {
            log.error(ERROR_EXCEPTION_TRACE, ex);
          }
        } finally {
          // Runs on every outcome so the dialog never stays on a stale percentage: 100 on success,
          // indeterminate mode otherwise.
          if (signalSupport != null) {
            if (errorCode == HTTP_READ_SUCCESS) {
              percent = 100;
              signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber,
                  percent);
            } else {
              signalSupport.firePropertyChange("Dialog_SetInde", progressBarNumber, true);
            }
            signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber, "");

          }
          if (hashPossible) {
            // Computed even for failed or cancelled transfers, so byteHashCode then covers only
            // the bytes received.
            byteHashCode = messageMD5.digest();
          }

          // Flush and close run before the rename check below, so a failure here turns a
          // successful read into HTTP_READ_ERROR and the incomplete temp file is deleted rather
          // than installed.
          try {
            if (bufferWriter != null) {
              bufferWriter.flush();
            }
          } catch (Exception ex) {
            if (debugmode) {
              log.debug("Exception during buffer flush :" + ex.getMessage());
            }
            errorSentence = "Problem during Download of File";
            errorCode = HTTP_READ_ERROR;
          }

          try {
            if (bufferWriter != null) {
              bufferWriter.close();
            }
          } catch (Exception ex) {
            if (debugmode) {
              log.debug("Exception during buffer close :" + ex.getMessage());
            }
            errorSentence = "Problem during Download of File";
            errorCode = HTTP_READ_ERROR;
          }
          // A failure to close the network stream is only logged and does not change the result,
          // because the file data is already complete.
          try {
            if (bufferReader != null) {
              bufferReader.close();
            }
          } catch (Exception ex) {
            if (debugmode) {
              log.debug("Exception during buffer close :" + ex.getMessage());
            }
            if (log.isTraceEnabled()) {
              log.error(ERROR_EXCEPTION_TRACE, ex);
            }
          }

          // No File creation if download not completed ...all is to be retried
          File tempFile = new File(fullTempFileName);
          // The existing target is deleted first because File.renameTo is platform dependent and
          // can fail when the destination exists; if either step fails the result becomes
          // HTTP_FILE_WRITE_ERROR.
          boolean cleanupCheck = true;

          if (tempFile.exists() && (errorCode == HTTP_READ_SUCCESS)) {
            // Complete download could occur
            File file = new File(fullFileName);
            if (file.exists()) {
              cleanupCheck = file.delete();
            }
            if (cleanupCheck) {
              cleanupCheck = tempFile.renameTo(file);
            }

            if (!cleanupCheck) {
              errorSentence = "Cannot save downloaded File";
              errorCode = HTTP_FILE_WRITE_ERROR;
            }
          } else {
            // Download not completed
            tempFile.delete();
          }
          // A cancel flag set at any point before this check wins over the result computed above.
          if (stopDownLoad) {
            errorSentence = "User Cancel Download";
            errorCode = HTTP_USER_CANCEL;
          }
        }
      }
    } else {
      // No connection was obtained, so the outcome comes straight from openHttpConnexion; when it
      // left no message, the generic text points the user at the proxy settings.
      errorCode = openConnectionErrorCode;
      if (!openErrorSentence.isEmpty()) {
        errorSentence = openErrorSentence;
      } else {
        errorSentence = "Error during Access to HTTP Server.\nPlease check Proxy settings under 'Help > Updater Settings > Connection Parameters'.";
      }
    }

    // One error log per failed download, naming the short file name when one was derived.
    if (!errorSentence.isEmpty()) {
      log.error(errorSentence + " : " + fileName + ".");
    }
    // Released on every path that obtained a connection, whether the download succeeded or not.
    if (urlConnection != null) {
      try {
        // Not usefull for a HttpURLConnection (keep alive mechanism). So most of time nothing
        urlConnection.disconnect();
      } catch (Exception ex) {
      }
    }
    return errorCode;
  }

  //
  // FUNCTION : stopReadHttpFile
  //
  // DESCRIPTION :
  // used to signal to internal download process process that a external request has been received
  // to stop current process
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // None
  //
  public void stopReadHttpFile() {
    // Also makes openHttpConnexion skip the network request and report HTTP_USER_CANCEL.
    stopDownLoad = true;
  }

  //
  // FUNCTION : getHttpFileSize
  //
  // DESCRIPTION :
  // Connects to an HTTP address and retrieves the size of the file from its header
  //
  // PARAMETERS :
  // String serverFileAddress
  //
  // RETURN VALUE :
  // long : file size, -2 if the size could not be requested
  //
  public long getHttpFileSize(String serverFileAddress) {
    // Stays HTTP_GET_SIZE_ERROR when the address is invalid, the request is cancelled or no
    // connection is obtained; a server that sends no Content-Length yields -1 from
    // getContentLengthLong instead.
    long size = HTTP_GET_SIZE_ERROR;
    long dateStart = new Date().getTime();
    long dateStop;
    HttpURLConnection urlConnection = null;
    errorSentence = "";
    int timeoutRetryCount = 0;
    openConnectionErrorCode = HTTP_CONNECT_NONE;

    if (retryOnTimeout) {
      timeoutRetryCount = 0;
    } else {
      timeoutRetryCount = MAX_RETRY_COUNT;
    }

    // A pending cancel also takes the else branch and is reported with the invalid-URL message.
    if (!stopDownLoad && (serverFileAddress != null) && !serverFileAddress.isEmpty()) {
      log.debug("getHttpFile size :" + serverFileAddress);
      urlConnection = openHttpConnexion(serverFileAddress, USE_HEAD_REQUEST_METHOD, 0);

      // Same retry rule as readHttpFile: only retryable codes, at most MAX_RETRY_COUNT extra HEAD
      // requests.
      while (!stopDownLoad && (urlConnection == null) && isRetryAbleError(openConnectionErrorCode)
          && (timeoutRetryCount < MAX_RETRY_COUNT)) {
        log.debug("Retrying access on timeout...");
        urlConnection = openHttpConnexion(serverFileAddress, USE_HEAD_REQUEST_METHOD, 0);
        timeoutRetryCount++;

      }

      if (urlConnection != null) {
        try {
          // Read from the HEAD response headers, so no file data is transferred.
          size = urlConnection.getContentLengthLong();
        } catch (Exception ex) {
          log.error("Unexpected Exception " + ex.getMessage() + " for url : " + serverFileAddress);
        }
      } else {
        // The connection failed, so its message becomes the error reported by getErrorMessage.
        errorSentence = openErrorSentence;
      }
      log.debug("Size found : " + size + " for " + serverFileAddress);
    } else {
      log.error("Invalid url address for size request");
      errorSentence = "HTTP Problem, invalid URL.";
    }

    if (urlConnection != null) {
      try {
        // Not usefull for a HttpURLConnection (keep alive mechanism). So most of time nothing
        urlConnection.disconnect();
      } catch (Exception ex) {
        log.debug("Unexpected disconnect error... " + ex.getMessage());
      }
    }
    dateStop = new Date().getTime();
    log.debug("Get http file size execution time : " + (dateStop - dateStart) + " ms.");

    return size;
  }

  //
  // FUNCTION : getErrorMessage
  //
  // DESCRIPTION :
  // Returns the message of the last error
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // String errorSentence
  //
  public String getErrorMessage() {
    // Empty after a successful readHttpFile or getHttpFileSize; FTP methods never set it.
    return errorSentence;
  }

  //
  // FUNCTION : isFatalError
  //
  // DESCRIPTION :
  // Tells whether the last connection error is one that a retry cannot solve
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // boolean true if Fatal error
  //
  public boolean isFatalError() {
    boolean isFatal = false;

    // Only the last connection outcome is consulted: read errors such as HTTP_READ_ERROR are never
    // fatal here, and codes in neither list, such as HTTP_CONNECT_PROXYAUTH or
    // HTTP_CONNECT_UNK_HOST, count as not fatal.
    if (FATAL_ERROR_LIST.contains(openConnectionErrorCode)) {
      isFatal = true;
    }

    return isFatal;
  }

  //
  // FUNCTION : getHashPossible
  //
  // DESCRIPTION:
  // Returns true if md5 calculation is possible.
  //
  // PARAMETERS:
  // None
  //
  // RETURN VALUE:
  // boolean
  //
  public boolean getHashPossible() {
    return hashPossible;
  }


  //
  // FUNCTION : getLastMD5
  //
  // DESCRIPTION:
  // Returns MD5 value of last downloaded file.
  //
  // PARAMETERS:
  // None
  //
  // RETURN VALUE:
  // String
  //
  public String getLastMD5() {
    // Builds a lowercase hex string, two characters per byte, so a 16-byte MD5 gives 32
    // characters; it is empty when hashing is not possible.
    StringBuilder md5Code = new StringBuilder();

    if (hashPossible) {
      for (int counter = 0; counter < byteHashCode.length; counter++) {
        // Integer.toHexString sign-extends negative bytes, e.g. -100 gives "ffffff9c", so only the
        // last two characters are kept; 10 gives "a", which is padded to "0a".
        String hexa = Integer.toHexString(byteHashCode[counter]);

        if (hexa.length() == 1) {
          md5Code.append("0");
          md5Code.append(hexa);
        } else {
          md5Code.append(hexa.substring(hexa.length() - 2));
        }
      }
    }

    return md5Code.toString();
  }


  //
  // FUNCTION : openFtpConnexion
  //
  // DESCRIPTION :
  // Connects to a FTP address
  //
  // PARAMETERS :
  // String serverAddress
  // PropertyChangeSupport signalSupport
  //
  // RETURN VALUE :
  // boolean
  //
  public boolean openFtpConnexion(String serverAddress, PropertyChangeSupport signalSupport) {
    // Returns true once a connection and login call complete without throwing; signalSupport must
    // not be null, since a null one throws inside the try block and the method returns false.
    SimpleAuthenticator simpleAuth = null;
    boolean found = false;

    // A previous session is closed before ftpClient is replaced, so only one FTP connection is
    // held at a time.
    if ((ftpClient != null) && ftpClient.isConnected()) {
      try {
        ftpClient.disconnect();

      } catch (Exception exception) {
        if (log.isTraceEnabled()) {
          log.error(ERROR_EXCEPTION_TRACE, exception);
        }
      }
    }
    readProxyParameters(true);

    // A null address throws NullPointerException here, before the try block, and reaches the
    // caller; an empty one is replaced by a built-in default server name.
    if (serverAddress.isEmpty()) {
      serverAddress = "ftp.updates.example";
    }
    // a proxy port that is not a number fails the connection like any other exception
    try {
    // When a proxy is configured but not for all protocols, FTP is tunnelled through the HTTP
    // proxy host and port with FTPHTTPClient; otherwise a plain FTPClient is used.
    if ((proxyUse != ProxyUse_AllUseCte) && (proxyType != ProxyType_NoProxyCte)) {
      // Ftp Over Http
      log.info("Protocol FTP over HTTP");
      ftpClient = new FTPHTTPClient(httpProxyName, Integer.parseInt(httpProxyPort),
          userLoggin, userPassword);
    } else {
      // 'Raw' FTP Protocol
      if (proxyType == ProxyType_ManualProxyCte) {
        // These JVM-wide properties are set only for a manual proxy in raw FTP mode and are not
        // cleared afterwards.
        System.setProperty("ftp.proxyHost", ftpProxyName);
        System.setProperty("ftp.proxyPort", ftpProxyPort);
        System.setProperty("fttp.proxySet", "true");
      }

      // Define user login and password
      if (proxyAuth == ProxyAuth_UserAuthCte) {
        simpleAuth = new SimpleAuthenticator(userLoggin, userPassword);
        Authenticator.setDefault(simpleAuth);
      }

      log.info("Protocol FTP");
      ftpClient = new FTPClient();
    }

    // Selects the UNIX listing parser that listFiles in readFtpFile uses to decode the directory
    // listing.
    FTPClientConfig ftpClientConfig = new FTPClientConfig("UNIX");
    ftpClient.configure(ftpClientConfig);
    signalSupport.firePropertyChange("Dialog_SetText", true, "Connection to FTP Server ...");
      ftpClient.connect(serverAddress);
      log.debug("Connected to " + serverAddress);

      // found depends on connect and login returning without exception; the boolean returned by
      // login is not consulted.
      ftpClient.login("", "");
      // Passive mode makes the client open the data connections, as listFiles and retrieveFile in
      // readFtpFile need.
      ftpClient.enterLocalPassiveMode();
      log.debug("FTP Server connection OK");
      found = true;
    } catch (Exception ex) {
      log.error("Exception: " + ex.getMessage());
      if (log.isDebugEnabled()) {
        log.error("", ex);
      }
    }
    if (found) {
      signalSupport.firePropertyChange("Dialog_SetText", true, "Connection to FTP Server OK");
    }
    return found;
  }

  //
  // FUNCTION : readFtpFile
  //
  // DESCRIPTION :
  // Downloads selected file from FTP address to destination specified filename
  //
  // PARAMETERS :
  // String fileName
  // String destPathName
  // PropertyChangeSupport signalSupport
  //
  // RETURN VALUE :
  // boolean
  //
  public boolean readFtpFile(String fileName, String destPathName,
      PropertyChangeSupport signalSupport) {
    // Requires a prior successful openFtpConnexion; returns true only when a matching server file
    // was retrieved, and a null fileName throws NullPointerException to the caller.
    boolean found = false;
    int index = 0;


    // fileName is appended to destPathName below, so it must be a bare name: "pkg.zip" passes,
    // while "a/pkg.zip", "." and ".." are rejected. An empty name skips this check and fails the
    // connection test below.
    if (!fileName.isEmpty() && !isPlainFileName(fileName)) {
      log.error("Invalid file name for FTP download : " + fileName);
      return found;
    }

    if ((ftpClient != null) && ftpClient.isConnected() && !fileName.isEmpty()) {
      signalSupport.firePropertyChange("Dialog_SetText", true,
          "Retrieve Informations from FTP Server ...");

      try {
        // Lists the current working directory of the FTP session only; subdirectories are not
        // searched.
        FTPFile[] ftpFilesList = ftpClient.listFiles();

        log.debug("FTP Server List File OK : " + ftpFilesList.length);
        if (ftpFilesList.length != 0) {
          while (!found && (index < ftpFilesList.length)) {
            String serverFileName = ftpFilesList[index++].getName();

            log.debug("File[" + index + "] : " + serverFileName);
            // Substring match on server names: the first listed name containing fileName is
            // fetched, e.g. "pkg.zip" also matches "pkg.zip.md5" if that is listed first, and the
            // local copy is still named fileName.
            if (serverFileName.contains(fileName)) {
              signalSupport.firePropertyChange("Dialog_SetText", true,
                  "Download File " + fileName + " ...");
              log.debug("FTP server File Download : " + serverFileName);

              // destPathName is concatenated without a separator, so it must end with one, e.g.
              // "/tmp/dl/" + "pkg.zip"; try-with-resources closes the file even when the transfer
              // throws.
              try (FileOutputStream fileOutput = new FileOutputStream(destPathName + fileName)) {
                // retrieveFile returns false on a failed transfer, which keeps the loop going to
                // the next matching entry.
                found = ftpClient.retrieveFile(serverFileName, fileOutput);
              }
              log.debug("File Downloaded : " + serverFileName);
            }
          }
        }
        // Runs after the listing whether or not a file matched; closeFtpConnexion is still what
        // disconnects the socket.
        ftpClient.logout();

      } catch (Exception ex) {
        log.error("Exception: " + ex.getMessage());
        if (log.isDebugEnabled()) {
          log.error("", ex);
        }
      }
    }
    return found;
  }

  //
  // FUNCTION : closeFtpConnexion
  //
  // DESCRIPTION :
  // Disconnects from the FTP server if connected
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // boolean : true if a connection was closed
  //
  public boolean closeFtpConnexion() {
    // Returns true even when disconnect throws; ftpClient is kept, so a later openFtpConnexion
    // creates a new client.
    boolean found = false;

    if ((ftpClient != null) && ftpClient.isConnected()) {

      try {
        ftpClient.disconnect();

      } catch (Exception clException) {
        if (log.isTraceEnabled()) {
          log.error(ERROR_EXCEPTION_TRACE, clException);
        }
      }

      found = true;
      log.debug("FTP Server Disconnected.");
    }
    return found;
  }

  // --------------------------------------------------------------------------------------------
  // Privates Methods Here --
  // --------------------------------------------------------------------------------------------

  //
  // FUNCTION : openHttpConnexion
  //
  // DESCRIPTION :
  // Private function that load for an http url, its headerfields and return the HttpURLConnection
  // Different loading mode are available, since it is used to retrieve a file or only obtaining
  // its size
  //
  // PARAMETERS :
  // String address
  // int requestMethod : either USE_GET_REQUEST_METHOD or USE_HEAD_REQUEST_METHOD
  // int depth : number of chain page request in progress to limit recursive request
  //
  // RETURN VALUE :
  // HttpURLConnection
  //
  private HttpURLConnection openHttpConnexion(String address, int requestMethod, int depth) {
    // Returns a connection only when the final response is 200 (after any redirects); every other
    // outcome returns null, with openConnectionErrorCode and openErrorSentence describing why.
    final String GET_REQUEST_METHOD = "GET";
    final String HEAD_REQUEST_METHOD = "HEAD";

    HttpURLConnection urlConnection = null;
    long dateStart = new Date().getTime();
    long dateStop;
    String sentence = "Connection to HTTP Server ...";

    log.debug(sentence);
    // Reset on every call, including each recursive redirect level, so a failed redirect leaves
    // the deepest call's code and message in place.
    openErrorSentence = "";
    openConnectionErrorCode = HTTP_CONNECT_NONE;
    // Proxy choice is redone for each address so a PAC script can pick a different proxy per
    // redirect target; this also reloads preferences on every connection.
    applyProxySettingsAndAuthentication(address);

    try {
      URL url = new URL(address);
      String urlProtocol = url.getProtocol();

      // Only http and https are accepted, case-insensitively; any other scheme throws
      // ProtocolException and ends as HTTP_CONNECT_INV_PROT.
      if (urlProtocol.equalsIgnoreCase("HTTPS")) {
        log.debug("Url protocol : " + urlProtocol);
        setSSLContext();
        urlConnection = (HttpsURLConnection) url.openConnection();
      } else if (urlProtocol.equalsIgnoreCase("HTTP")) {
        log.debug("Url protocol : " + urlProtocol);
        urlConnection = (HttpURLConnection) url.openConnection();
      } else {
        log.error("Unsupported Url protocol : " + urlProtocol);
        throw new ProtocolException(urlProtocol);
      }
      // Timeouts, caching and request method must be set before getResponseCode below, which
      // actually sends the request.
      setConnectionProperties(urlConnection, httpConnectionTimeOut, httpReadTimeOut);
      if (requestMethod == USE_HEAD_REQUEST_METHOD) {
        urlConnection.setRequestMethod(HEAD_REQUEST_METHOD);
      } else {
        // Use GET_REQUEST_METHOD by default
        urlConnection.setRequestMethod(GET_REQUEST_METHOD);
      }
      int responseCode;

      log.debug("urlConnection getResponse.");
      // A cancel is detected before any network I/O; the -1 sentinel then selects the first case
      // of the switch.
      if (!stopDownLoad) {
        responseCode = urlConnection.getResponseCode();
      } else {
        responseCode = USER_REQUEST_CANCEL;
        log.debug("Request cancel requested by user");
      }

      log.debug("urlConnection getResponse done with code :" + responseCode);
      switch (responseCode) {
        case USER_REQUEST_CANCEL: {
          log.debug("User Cancel");
          openConnectionErrorCode = HTTP_USER_CANCEL;
          openErrorSentence = "User Cancel Download";
          break;
        }
        case HttpURLConnection.HTTP_OK: {
          log.debug("Connection Successful http " + HttpURLConnection.HTTP_OK);
          openConnectionErrorCode = HTTP_CONNECT_SUCCESS;
          break;
        }
        // HttpURLConnection follows redirects on its own only within the same protocol, so these
        // codes arrive mainly for http-to-https switches, and they are followed here by hand.
        case HttpURLConnection.HTTP_MOVED_TEMP:
        case HttpURLConnection.HTTP_MOVED_PERM:
        case HttpURLConnection.HTTP_SEE_OTHER:
        case HTTP_TEMP_REDIRECT: {
          log.debug("Connection Redirect request http " + responseCode);
          // Used as an absolute URL: a relative Location fails in the nested call with
          // HTTP_CONNECT_INV_URL. When the header is missing, no connection is returned and the
          // code stays HTTP_CONNECT_NONE, so readHttpFile uses its generic proxy-settings message.
          String redirectionLocation = urlConnection.getHeaderField("Location");
          try {
            // Not useful for a HttpURLConnection (keep alive mechanism). So disconnect
            // usually do nothing (do not interrupt the server connection)
            urlConnection.disconnect();
          } catch (Exception ex) {
            log.debug("Exception while disconnecting.." + ex.getMessage());
          }
          urlConnection = null;
          if (redirectionLocation != null && !redirectionLocation.isEmpty()) {
            log.debug("Redirection location : " + redirectionLocation);
            // Depth counts redirects already followed: at depth 4 a further redirect is refused.
            if (depth < MAX_REDIRECT_COUNT) {
              urlConnection = openHttpConnexion(redirectionLocation, requestMethod, depth + 1);
            } else {
              log.debug("Too many Connection Redirection ");
              openConnectionErrorCode = HTTP_CONNECT_ERROR;
              openErrorSentence = "Error during Access to HTTP Server.";
            }
          }
          // Only a non-null connection from the nested call counts as success; a nested failure
          // leaves its own code and message.
          if (urlConnection != null) {
            openConnectionErrorCode = HTTP_CONNECT_SUCCESS;
            log.debug("Connection Redirection successful ");
          }
          break;
        }
        case HttpURLConnection.HTTP_FORBIDDEN: {
          log.error("Problem, Http access forbiden");
          openErrorSentence = "Problem, Http access forbiden";
          openConnectionErrorCode = HTTP_CONNECT_FORBIDDEN;
          break;
        }
        case HttpURLConnection.HTTP_NOT_FOUND: {
          log.error("Problem, file not found on Server");
          openErrorSentence = "Problem, file not found on Server";
          openConnectionErrorCode = HTTP_CONNECT_NOT_FOUND;
          break;
        }
        // 407 is neither retryable nor fatal: the retry loops stop and isFatalError returns false.
        case HttpURLConnection.HTTP_PROXY_AUTH: {
          log.error("Proxy authentication required  for: " + address);
          openErrorSentence = "Proxy authentication required ";
          openConnectionErrorCode = HTTP_CONNECT_PROXYAUTH;
          break;
        }
        // 408, 503 and 504 map to codes in RETRYABLE_ERROR_LIST and share one message, so callers
        // retry them once when retry is enabled.
        case HttpURLConnection.HTTP_CLIENT_TIMEOUT: {
          log.error("HTTP Client timeout " + address);
          openErrorSentence = "Error HTTP Service temporary unavailable.";
          openConnectionErrorCode = HTTP_CLIENT_TIMEOUT_ERROR;
          break;
        }
        case HttpURLConnection.HTTP_UNAVAILABLE: {
          log.error("HTTP Service Unavailable " + address);
          openErrorSentence = "Error HTTP Service temporary unavailable.";
          openConnectionErrorCode = HTTP_UNAVAILABLE_ERROR;
          break;
        }
        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
          log.error("HTTP Gateway Timeout " + address);
          openErrorSentence = "Error HTTP Service temporary unavailable.";
          openConnectionErrorCode = HTTP_GATEWAY_ERROR;
          break;
        }
        // Any other status, such as 500, becomes HTTP_CONNECT_ERROR, which is in FATAL_ERROR_LIST.
        default: {
          log.error("HTTP unexpected response (" + responseCode + ") for " + address);
          openErrorSentence = "Error during Access to HTTP Server.";
          openConnectionErrorCode = HTTP_CONNECT_ERROR;
        }
          break;
      }
    } catch (MalformedURLException malException) {
      log.error("Warning during Server Connection :  Invalid URL " + malException.getMessage());
      openConnectionErrorCode = HTTP_CONNECT_INV_URL;
      openErrorSentence = "HTTP Problem, invalid URL.";
      if (log.isTraceEnabled()) {
        log.error(ERROR_EXCEPTION_TRACE, malException);
      }
    } catch (UnknownHostException unkHException) {
      log.error(
          "Warning during Server Connection :  Unknown host " + unkHException.getMessage());
      openConnectionErrorCode = HTTP_CONNECT_UNK_HOST;
      openErrorSentence = "Unknown host server name.";
    } catch (UnknownServiceException unkSException) {
      log.error(
          "Warning during Server Connection :  Invalid Service " + unkSException.getMessage());
      openConnectionErrorCode = HTTP_CONNECT_INV_SERVICE;
      openErrorSentence = "Unknown or unsuppoorted service.";
      if (log.isTraceEnabled()) {
        log.error(ERROR_EXCEPTION_TRACE, unkSException);
      }
    } catch (ProtocolException unkPException) {
      log.error(
          "Warning during Server Connection :  Invalid protocol " + unkPException.getMessage());
      openConnectionErrorCode = HTTP_CONNECT_INV_PROT;
      openErrorSentence = "Unknown or unsuppoorted protocol.";
      if (log.isTraceEnabled()) {
        log.error(ERROR_EXCEPTION_TRACE, unkPException);
      }
    } catch (FileNotFoundException fnfException) {
      // Note : FileNotFound Exception may occur when the file is not found on the server
      log.error("Problem, file not found on Server" + fnfException.getMessage());
      openErrorSentence = "Problem, file not found on Server";
      openConnectionErrorCode = HTTP_CONNECT_NOT_FOUND;
    } catch (SocketTimeoutException timeException) {
      log.warn("Warning during Server Connection :  timeout " + timeException.getMessage());
      // Connect or read timeout while waiting for the response; HTTP_CONNECT_TIMEOUT is retryable.
      openConnectionErrorCode = HTTP_CONNECT_TIMEOUT;
      openErrorSentence = "Problem, Http timeout";
    } catch (IOException ioException) {
      log.error("Problem during Server Connection :  IO error " + ioException.getMessage());
      openConnectionErrorCode = HTTP_CONNECT_ERROR;
      openErrorSentence = "Problem during Server Connection : ";
      if (log.isTraceEnabled()) {
        log.error(ERROR_EXCEPTION_TRACE, ioException);
      }
    } catch (Exception exception) {
      log.error("Problem during Server Connection : " + exception.getMessage());
      openConnectionErrorCode = HTTP_CONNECT_ERROR;
      openErrorSentence = "Problem during Server Connection : ";
      if (log.isTraceEnabled()) {
        log.error(ERROR_EXCEPTION_TRACE, exception);
      }
    }

    // Keeps the rule that a non-null return always comes with HTTP_CONNECT_SUCCESS, which
    // readHttpFile and getHttpFileSize rely on.
    if ((openConnectionErrorCode != HTTP_CONNECT_SUCCESS) && (urlConnection != null)) {
      // See if we need to clean knowing that connection could not be used
      try {
        urlConnection.disconnect();
      } catch (Exception ex) {
        log.debug("Error cleaning connection : " + ex.getMessage());
      }
      urlConnection = null;
    }
    dateStop = new Date().getTime();
    log.debug("Open Http connection execution time : " + (dateStop - dateStart) + " ms.");

    return urlConnection;
  }

  //
  // FUNCTION : setConnectionProperties
  //
  // DESCRIPTION :
  // Set several properties for newly created connection
  //
  // PARAMETERS :
  // HttpURLConnection http connection to be updated
  // int connectionTimeout
  // int readTimeout
  //
  //
  // RETURN VALUE :
  // None
  //
  private static void setConnectionProperties(HttpURLConnection urlConnection,
      int connectionTimeOut, int readTimeOut) {
    // Must run before the request is sent, since HttpURLConnection rejects these setters with
    // IllegalStateException once connected.
    log.debug("Define connection properties timeout= (" + connectionTimeOut + " , " + readTimeOut
        + ")");
    urlConnection.setConnectTimeout(connectionTimeOut);
    urlConnection.setReadTimeout(readTimeOut);
    // Disables caching for this connection and for later connections as defaults, so each request
    // reaches the server.
    urlConnection.setUseCaches(false);
    urlConnection.setDefaultUseCaches(false);
    urlConnection.setRequestProperty(MX_BROWSER_HTTP_AGENT, MX_BROWSER_AGENT_ID);
  }

  //
  // FUNCTION : setSSLContext
  //
  // DESCRIPTION :
  // Set ssl context parameter to authorised Https with several protocols,
  // used only when url is starting with https ( and not only http )
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // None
  //
  void setSSLContext() {
    // Sets a JVM-wide property naming the TLS versions that HttpsURLConnection may use; it is
    // rewritten before every HTTPS connection.
    log.debug("Setting https.protocols support for tlsV1, Tlsv1.1,tlsv1.2");
    System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
  }

  //
  // FUNCTION : defineProxy
  //
  // DESCRIPTION :
  // Function that define the process of proxy selection, and set up the proxy settings
  //
  // PARAMETERS :
  // String : address, used when proxy system lookup is used for url
  //
  // RETURN VALUE :
  // None
  //
  private void defineProxy(String address) {
    // Always reloads preferences, so a setting changed in the GUI applies to the next connection.
    readProxyParameters(true);

    switch (proxyType) {
      case ProxyType_SystemProxyCte:
        log.debug("Using System Proxy");
        // Stale http(s).proxyHost values from an earlier manual mode are cleared before detection,
        // so they never apply when the system proxy says DIRECT.
        System.setProperty(PROPERTY_SYSTEM_PROXY, "true");
        clearProxyProperties();
        List<Proxy> proxyList = getExtendedSystemProxyList(address);
        boolean systemProxyFound = false;
        if (proxyList != null) {
          int lindex = 0;
          int lsize = proxyList.size();
          while (!systemProxyFound && (lindex < lsize)) {
            Proxy proxyLoop = proxyList.get(lindex);
            Proxy.Type systemProxyType = proxyLoop.type();

            log.debug("System Proxy : " + systemProxyType);

            switch (systemProxyType) {
              case DIRECT: {
                // A DIRECT first entry ends the search with the properties still cleared, giving a
                // direct connection.
                systemProxyFound = true; // Stop at First entry
                break;
              }
              case HTTP: {
                InetSocketAddress socketAddress = (InetSocketAddress) proxyLoop.address();
                if (socketAddress != null) {
                  // Overwrites the proxy fields with the detected proxy until the next
                  // readProxyParameters call; FTP-over-HTTP in openFtpConnexion reloads them from
                  // preferences first.
                  httpProxyName = socketAddress.getHostName();
                  httpProxyPort = Integer.toString(socketAddress.getPort());

                  log.debug("System Proxy : host (" + httpProxyName + ") port (" + httpProxyPort
                      + ")");
                  setProxyProperties(httpProxyName, httpProxyPort);
                  systemProxyFound = true;
                }
                break;
              }
              default: {
                // Other proxy types are not used
                break;
              }
            }
            lindex++;
          }
        }
        // With nothing usable found, the properties stay cleared and java.net.useSystemProxies
        // remains true, leaving the choice to the JDK.
        if (!systemProxyFound) {
          log.warn("No System Proxy  available");
        }
        break;
      case ProxyType_ManualProxyCte: {
        log.debug("Using manual Proxy : host (" + httpProxyName + ") port (" + httpProxyPort + ")");
        System.setProperty(PROPERTY_SYSTEM_PROXY, "false");
        setProxyProperties(httpProxyName, httpProxyPort);
        break;
      }
      default: {
        log.debug("Using No Proxy");
        System.setProperty(PROPERTY_SYSTEM_PROXY, "false");
        clearProxyProperties();
        break;
      }
    }
  }

  //
  // FUNCTION : setProxyProperties
  //
  // DESCRIPTION :
  // Used to set/update all standard proxy related properties
  //
  // PARAMETERS :
  // String : proxyHostName
  // String : proxyPort
  //
  // RETURN VALUE :
  // None
  //
  private static void setProxyProperties(String proxyHostName, String proxyPort) {
    // The same host and port are used for both http and https targets.
    System.setProperty("http.proxyHost", proxyHostName);
    System.setProperty("http.proxyPort", proxyPort);
    System.setProperty("https.proxyHost", proxyHostName);
    System.setProperty("https.proxyPort", proxyPort);
  }

  //
  // FUNCTION : clearProxyProperties
  //
  // DESCRIPTION :
  // Used to clear all standard proxy related properties
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // None
  //
  private static void clearProxyProperties() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
  }

  //
  // FUNCTION : getSystemProxyList
  //
  // DESCRIPTION :
  // Retrieve list of possible proxy thanks to Java basic Proxy Selector
  //
  // PARAMETERS :
  // None
  //
  // RETURN VALUE :
  // List<Proxy> : List of proxy infos for default URI
  //
  private List<Proxy> getSystemProxyList() {
    // Falls back to the JDK's default ProxySelector for a fixed placeholder HTTP URI; returns null
    // on any failure, including a null default selector, which surfaces as NullPointerException.
    List<Proxy> resultProxyList = null;
    try {
      resultProxyList = ProxySelector.getDefault().select(new URI("http://foo.com/bar"));
    } catch (URISyntaxException | NullPointerException e) {
      log.error("Error during System Proxy discovery.");
    } catch (Throwable ex) {
      log.error("Unexpected error during System Proxy discovery.");
    }
    return resultProxyList;
  }

  //
  // FUNCTION : getExtendedSystemProxyList
  //
  // DESCRIPTION :
  // First try to get proxy information from System Proxy Mechanism using the ProxyFinder
  // (proxy search library). In case of failure, it switches to Basic
  // java proxy selector (getSystemProxyList() function)
  //
  // PARAMETERS :
  // String address: address url to be tested, to use any dynamic proxy configuration script (PAC)
  //
  // RETURN VALUE :
  // List<Proxy> : List of proxy infos
  //
  private List<Proxy> getExtendedSystemProxyList(String address) {
    List<Proxy> resultProxyList = null;
    try {
      if (proxyFinder == null) {
        // Created once and kept in proxyFinder, so the proxy search and its PAC cache are set up
        // only on first use.
        proxyFinder = new ProxyFinder();
      }
      resultProxyList = proxyFinder.getProxyList(address);
    } catch (IllegalArgumentException e) {
      log.error("Error during Extended System Proxy discovery.");
    } catch (Throwable ex) {
      log.error("Unexpected error during Extended System Proxy discovery.");
    }
    // Only a null result triggers the fallback; an empty list from the proxy search is returned as
    // is.
    if (resultProxyList == null) {
      // By default use basic function
      resultProxyList = getSystemProxyList();
    }
    return resultProxyList;
  }


  //
  // FUNCTION : humanReadableRemainingTime
  //
  // DESCRIPTION :
  // Displayed a remaing time in a hmuman readable format
  //
  // PARAMETERS :
  // long totalSeconds : time to be displayed
  //
  // RETURN VALUE :
  // String : remaining time text
  //
  private static String humanReadableRemainingTime(long totalSeconds) {
    // Maps computeRemainingSeconds output to text: -2 gives "", -1 and values below 5 give "(a few
    // seconds left)", and more than 7200 gives "(more than 2 hours left)".
    StringBuilder sb = new StringBuilder("");

    try {
      if (totalSeconds < -1) {
        // Remaining time could not be determined
        return "";
      }
      if (totalSeconds < 5) {
        return "(a few seconds left)";
      }
      if (totalSeconds > 2 * 60 * 60) {
        // more than 2 hours
        return "(more than 2 hours left)";
      }
      int hours = (int) (totalSeconds / 3600);
      // Holds the seconds left after whole hours, e.g. 3725 gives 1 hour and 125 seconds, split
      // below into 2 minutes and 5 seconds.
      int totalMinutes = (int) totalSeconds % 3600;
      sb.append("( ");
      if (hours > 0) {
        sb.append(hours);
        sb.append("h ");
      }

      int minutes = totalMinutes / 60;
      int seconds = totalMinutes % 60;

      if (minutes > 0) {
        sb.append(String.format("%02d", minutes));
        sb.append("m ");
      }
      // Seconds are shown only under ten minutes with no hours: 3725 gives "( 1h 02m left )", 125
      // gives "( 02m 05s left )", 600 gives "( 10m left )".
      if ((seconds > 0) && (hours == 0) && (minutes < 10)) {
        sb.append(String.format("%02d", seconds));
        sb.append("s ");
      }
      sb.append("left )");
    } catch (Exception ex) {
      log.debug("Error during remaining time formating");
    }
    return sb.toString();
  }

  //
  // FUNCTION : computeRemainingSeconds
  //
  // DESCRIPTION :
  // Compute the remaining time of a download
  //
  // PARAMETERS :
  // long startTime : start of the download
  // long curSize : current download size
  // long totalSize : total size expected
  //
  // RETURN VALUE :
  // long : remaining download time
  //
  private static long computeRemainingSeconds(long startTime, long curSize, long totalSize) {
    // Extrapolates linearly from average throughput: 10 of 40 MB after 30 s gives 40 * 30 / 10 =
    // 120 s in total, so 90 s remain.
    long totalSecs;
    long currTime;
    long elapsedTime;
    // -2 means no estimate yet (no bytes, unknown total, or under one whole second elapsed); -1
    // means fewer than 5 seconds remain.
    long remainingSeconds = -2;

    try {
      if ((curSize > 0) && (totalSize > 0)) {
        currTime = new Date().getTime();
        // Whole seconds only, so the first second of a download always yields -2.
        elapsedTime = (currTime - startTime) / 1000;
        if (elapsedTime > 0) {
          totalSecs = (totalSize * elapsedTime) / curSize;
          remainingSeconds = totalSecs - elapsedTime;
          if (remainingSeconds < 5) {
            remainingSeconds = -1;
          }
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("Computed remaining time : " + remainingSeconds);
      }
    } catch (Exception ex) {
      log.debug("Error during remaining time computing");
    }
    return remainingSeconds;
  }



  //
  // FUNCTION : readProxyParameters
  //
  // DESCRIPTION :
  // Read stored parameters used by the different temporary proxy mode
  // Potential reload of user preference could be done (or not)
  //
  // PARAMETERS :
  // boolean forceReload: boolean value indicated is we want to force preference reload
  //
  // RETURN VALUE :
  // None
  //
  private void readProxyParameters(boolean forceReload) {
    // forceReload re-reads stored preferences first; a reload failure is logged and the values
    // already loaded are used.
    if (forceReload) {
      try {
        userPreferencesMgr.reload();
      } catch (Exception ex) {
        log.error(ex.getMessage());
      }
    }
    proxyType = userPreferencesMgr.getProxyType();
    httpProxyName = userPreferencesMgr.getProxyHostname();
    httpProxyPort = userPreferencesMgr.getProxyPort();
    // An empty stored port defaults to "8080".
    if (httpProxyPort.isEmpty()) {
      httpProxyPort = "8080";
    }
    proxyUse = userPreferencesMgr.getProxyUsage();
    // With the proxy used for all protocols, FTP shares the HTTP proxy host and port.
    if (proxyUse == ProxyUse_AllUseCte) {
      ftpProxyName = httpProxyName;
      ftpProxyPort = httpProxyPort;
    } else {
      // A manual proxy without a hostname is treated as no proxy, but only when usage is not
      // ProxyUse_AllUseCte; with that usage it stays manual with an empty host.
      if (((httpProxyName.isEmpty()) && (proxyType == ProxyType_ManualProxyCte))) {
        proxyType = ProxyType_NoProxyCte;
      }
    }
    proxyAuth = userPreferencesMgr.getProxyAuthentication();
    userLoggin = userPreferencesMgr.getUserLogin();
    userPassword = userPreferencesMgr.getUserPassword();
  }

  //
  // FUNCTION : valueString
  //
  // DESCRIPTION :
  // Function used to return the size string to displayed (with bytes, kb or Mb suffix)
  //
  // PARAMETERS :
  // float value
  // boolean hexa
  //
  // RETURN VALUE :
  // String
  //
  private String valueString(float value, boolean hexa) {
    // hexa selects binary units (1024-based) instead of decimal ones: 2,500,000 gives "2.5 MBytes"
    // when false and "2.4 MBytes" when true.
    String finalText = "";
    String unit = "Bytes";
    long megaDivider = 1000000;
    long kiloDivider = 1000;

    if (hexa) {
      megaDivider = 1048576;
      kiloDivider = 1024;
    }

    if (value >= megaDivider) {
      // Rounds to one decimal by scaling by ten, rounding, then dividing, e.g. 1536 / 1000 gives
      // 1.536, then 15, then "1.5 KBytes".
      value = Math.round((value * 10) / megaDivider) / (float) 10;
      finalText = value + " M" + unit;
    } else if (value >= kiloDivider) {
      value = Math.round((value * 10) / kiloDivider) / (float) 10;
      finalText = value + " K" + unit;
    } else {
      value = Math.round((value * 10)) / (float) 10;
      finalText = value + " " + unit;
    }

    return finalText;
  }

  // --------------------------------------------------------------------------------------------
  // Subclass: Authenticator class to obtain PasswordAuthentication for a connection --
  // --------------------------------------------------------------------------------------------
  private class SimpleAuthenticator extends Authenticator {
    /**
     * Credentials returned for every authentication request, whether a proxy or a server asks and
     * whichever host it comes from.
     */
    private String userName;
    private String password;

    public SimpleAuthenticator() {
    }

    /**
     * Constructor used by applyProxySettingsAndAuthentication and openFtpConnexion, with the login
     * and password read from preferences.
     */
    public SimpleAuthenticator(String userName, String password) {
      this.userName = userName;
      this.password = password;
    }

    // Called when password autorization is needed
    @Override
    public PasswordAuthentication getPasswordAuthentication() {
      // Return the information (a data holder that is used by Authenticator)
      return new PasswordAuthentication(userName, password.toCharArray());
    }

  }

  // --------------------------------------------------------------------------------------------
  // Subclass: ProxyFinder class to obtain list of proxy information for a url --
  // --------------------------------------------------------------------------------------------
  private class ProxyFinder {
    // For System Specific strategy we launch a clever system proxy detection
    private ProxySelector proxySelector = null;

    //
    // FUNCTION : ProxyFinder
    //
    // DESCRIPTION :
    // Constructor which create/initialize a proxyFinder object if possible
    //
    // PARAMETERS :
    // No parameters
    //
    // RETURN VALUE :
    // proxyFinder object
    //
    public ProxyFinder() {
      // Uses the proxy search library's default strategies; the PAC cache holds 32 entries for
      // CACHE_TTL_5MINUTES, keyed per host.
      try {
        ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
        proxySearch.setPacCacheSettings(32, CACHE_TTL_5MINUTES,
            BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST);
        // May be null when no strategy finds a configuration; getProxyList then returns null, and
        // getExtendedSystemProxyList falls back to the JDK selector.
        proxySelector = proxySearch.getProxySelector();
      } catch (Throwable ex) {
        // Throwable also covers Errors from native proxy detection, so construction never fails;
        // the finder just stays without a selector.
        log.debug("Unexpected error while initializing ProxyFinder.");
        proxySelector = null;
      }
      if (proxySelector == null) {
        log.debug("No proxySelector available.");
      }
    }

    //
    // FUNCTION : getProxyList
    //
    // DESCRIPTION :
    // Search a proxy through proxy selector if any, for the address given as parameter. If
    // found, one or multiple proxy are provided has part of the final list
    //
    // PARAMETERS :
    // String address : addressUrl or entry name of url
    //
    // RETURN VALUE :
    // List<Proxy>
    //
    private List<Proxy> getProxyList(String address) {
      List<Proxy> resultProxyList = null;
      // A null or empty address is replaced by a fixed placeholder HTTP URL so detection can still
      // run.
      if (address == null || address.isEmpty()) {
        log.debug("Use dummy url for proxy detection");
        address = "http://foo.com/bar";
      }

      try {
        if (proxySelector != null) {
          // A string that is not a valid URI throws URISyntaxException, which is caught below and
          // returns null.
          resultProxyList = proxySelector.select(new URI(address));
        }
      } catch (URISyntaxException | IllegalArgumentException | NullPointerException e) {
        log.error("Error during Extended System Proxy discovery.");
      } catch (Exception ex) {
        // Should not happen/not expected
        log.error("Unexpected Exception during System Proxy discovery." + ex.getMessage());
      }
      return resultProxyList;
    }
  }

  /**
   * Accepts only a single path element: File.getName strips any directories, so "a/b.zip" gives
   * "b.zip", which does not equal the input and is rejected.
   */
  private static boolean isPlainFileName(String fileName) {
    return !fileName.equals(".") && !fileName.equals("..")
        && fileName.equals(new File(fileName).getName());
  }

  /**
   * True only for codes in RETRYABLE_ERROR_LIST, i.e. timeouts and temporary unavailability; the
   * retry loops in readHttpFile and getHttpFileSize depend on it.
   */
  private static boolean isRetryAbleError(int errorCode) {
    boolean retryable = false;

    if (RETRYABLE_ERROR_LIST.contains(errorCode)) {
      retryable = true;
    }
    return retryable;
  }

}
