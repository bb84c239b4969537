/*
 * Copies updater settings from an external IPluginUserPreferences source into local fields and
 * hands them out through getters and setters. Each reload calls one fetch method per setting and
 * stores the result through its setter. Each fetch falls back to a fixed default when the source
 * is null or throws, and turns the external enum values into small integer codes. Two flags, one
 * for the repository path and one shared by every other fetch, keep a repeated failure from being
 * logged again. Until load or reload runs, the strings are empty and the int fields are zero.
 */
package com.st.microxplorer.plugins.updater.util;

import com.st.microxplorer.plugin.IPluginUserPreferences;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalUserPreferencesManager {
  static final Logger LOGGER = LogManager.getLogger(ExternalUserPreferencesManager.class.getName());
  // External User Preference
  private IPluginUserPreferences userPreference = null;
  /**
   * Set when the repository path fetch throws, returns an empty path or returns a path the default
   * file system rejects, so later path failures stay silent; cleared only when a non-empty path
   * parses.
   */
  private boolean invalidPathFlag = false;
  /**
   * Shared by the ten non-path fetches: any failure sets it and any success clears it. If the
   * source throws on every call, one reload logs one path error and one preference error instead
   * of eleven, and later reloads log none until some fetch succeeds again.
   */
  private boolean invalidPrefFlag = false;

  // ==============
  private String userLogin = "";
  private String userPassword = "";
  private String proxyHostName = "";
  private String proxyPort = "";
  private String repositoryPath = "";
  /**
   * Integer codes built by the mapping methods below: proxyType 0 none, 1 system, 2 manual;
   * checkUpdateType 0 manual, 1 automatic; dataRefreshType 0 none, 1 data only, 2 data and docs;
   * proxyAuthentication 1 when required, else 0.
   */
  private int proxyType;
  private int proxyAuthentication;
  private int checkUpdateType;
  private int dataRefreshType;
  private int dataRefreshInterval;
  private int checkUpdateInterval;

  
  /**
   * The source may be null; every fetch then returns its default: empty strings, proxy type 0,
   * check update type 1, check interval 5, data refresh type 1, refresh interval 3, authentication
   * 0.
   */
  public ExternalUserPreferencesManager ( IPluginUserPreferences userPreference) {
    super();
    this.userPreference = userPreference;
  }

  public int getProxyAuthentication() {
    return proxyAuthentication;
  }

  public void setProxyAuthentication(int proxyAuthentication) {
    this.proxyAuthentication = proxyAuthentication;
  }

  public int getCheckUpdateType() {
    return checkUpdateType;
  }

  public void setCheckUpdateType(int checkUpdateType) {
    this.checkUpdateType = checkUpdateType;
  }

  public void setCheckUpdateInterval(int checkUpdateInterval) {
    this.checkUpdateInterval = checkUpdateInterval;
  }

  public int getCheckUpdateInterval() {
    return checkUpdateInterval;
  }

  public int getDataRefreshType() {
    return dataRefreshType;
  }

  public void setDataRefreshType(int dataRefreshType) {
    this.dataRefreshType = dataRefreshType;
  }

  public int getDataRefreshInterval() {
    return dataRefreshInterval;
  }

  public void setDataRefreshInterval(int dataRefreshInterval) {
    this.dataRefreshInterval = dataRefreshInterval;
  }

  public int getProxyType() {
    return proxyType;
  }

  public void setProxyType(int proxyType) {
    this.proxyType = proxyType;
  }

  public String getRepositoryPath() {
    return repositoryPath;
  }
  public void setRepositoryPath(String repositoryPath) {
    // Null becomes empty here and in the other string setters, so the string getters never return
    // null, even when a fetch hands back null.
    if(repositoryPath == null) {
      repositoryPath = "";
    }
    this.repositoryPath = repositoryPath;
  }
  
  public String getProxyPort() {
    return proxyPort;
  }
  public void setProxyPort(String proxyPort) {
    if(proxyPort == null) {
      proxyPort = "";
    }
    this.proxyPort = proxyPort;
  }
  
  public String getProxyHostName() {
    return proxyHostName;
  }
  public void setProxyHostName(String proxyHostName) {
    if(proxyHostName == null) {
      proxyHostName = "";
    }
    this.proxyHostName = proxyHostName;
  }
  
  public String getUserLogin() {
    return userLogin;
  }
  public void setUserLogin(String userLogin) {
    if(userLogin == null) {
      userLogin = "";
    }
    this.userLogin = userLogin;
  }
  
  public String getUserPassword() {
    return userPassword;
  }
  public void setUserPassword(String userPassword) {
    if(userPassword == null) {
      userPassword = "";
    }
    this.userPassword = userPassword;
  }
  
  /**
   * Only delegates to reload; either one can be called again later to pick up changes made in the
   * external application.
   */
  public void load() {
    reload();
  }
  /**
   * A fetch that fails returns its default rather than the current field value, so a reload during
   * an outage overwrites earlier good settings with defaults. The elapsed milliseconds are
   * measured only for the debug log.
   */
  public void reload() {
    long dateStart = new Date().getTime();
    
    // Getting these properties from the external user preferences
    // -------
    String tempStr = fetchRepositoryPath();
    setRepositoryPath(tempStr);
    tempStr = fetchUserLogin();
    setUserLogin(tempStr);
    tempStr = fetchUserPassword();
    setUserPassword(tempStr);
    tempStr = fetchtProxyHostname();
    setProxyHostName(tempStr);
    tempStr = fetchProxyPort();
    setProxyPort(tempStr);
    int tempValue = fetchProxyType();
    setProxyType(tempValue);
    tempValue = fetchCheckUpdateType();
    setCheckUpdateType(tempValue);
    tempValue = fetchCheckUpdateInterval();
    setCheckUpdateInterval(tempValue);
    tempValue = fetchDataRefreshType();
    setDataRefreshType(tempValue);
    tempValue = fetchDataRefreshInterval();
    setDataRefreshInterval(tempValue);
    tempValue = fetchProxyAuthentication();
    setProxyAuthentication(tempValue);

    long dateStop = new Date().getTime();
    LOGGER.debug("Reload external user preference : "+(dateStop-dateStart)+" ms.");
  }
  
  public boolean save() {
    // Nothing is saved: preferences are owned by the external application
    return true;
  }

  

  /**
   * Each fetch below follows this pattern: start from a default, replace it with the external
   * value, clear the shared flag on success, and on any exception keep the default, log only if
   * the flag was clear, and set the flag. The stack trace is logged only at trace level.
   */
  private String fetchUserLogin() {
    String userLogin = "";
    if(userPreference != null) {
      try {
        userLogin = userPreference.getUserLogin();
        invalidPrefFlag = false;
      } catch (Exception ex) {
        if (invalidPrefFlag == false) {
          LOGGER.error("Error while get preference info from external application: " + ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        } else { /* error already logged */ }
        invalidPrefFlag = true;
      }
    } else { /* External user preference not initialized */ }
    return userLogin;
  }
  /**
   * The password is handed over as a plain string and stored as-is.
   */
  private String fetchUserPassword() {
    String userPassword = "";
    if(userPreference != null) {
      try {
        userPassword = userPreference.getUserPassword();
        invalidPrefFlag = false;
      } catch (Exception ex) {
        if (invalidPrefFlag == false) {
          LOGGER.error("Error while get preference info from external application: " + ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        } else { /* error already logged */ }
        invalidPrefFlag = true;
      }
    } else { /* External user preference not initialized */ }
    return userPassword;
  }

  private String fetchtProxyHostname() {
    String proxyHostname = "";
    if(userPreference != null) {
      try {
        proxyHostname = userPreference.getProxyHostname();
        invalidPrefFlag = false;
      } catch (Exception ex) {
        if (invalidPrefFlag == false) {
          LOGGER.error("Error while get preference info from external application: " + ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        } else { /* error already logged */ }
        invalidPrefFlag = true;
      }
    } else { /* External user preference not initialized */ }
    return proxyHostname;
  }
  private String fetchProxyPort() {
    String proxyPort = "";
    if(userPreference != null) {
      try {
        proxyPort = userPreference.getProxyPort();
        invalidPrefFlag = false;
      } catch (Exception ex) {
        if (invalidPrefFlag == false) {
          LOGGER.error("Error while get preference info from external application: " + ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        } else { /* error already logged */ }
        invalidPrefFlag = true;
      }
    } else { /* External user preference not initialized */ }
    return proxyPort;
  }

  /**
   * The enum switch sits inside the try, so a null enum from the source throws
   * NullPointerException there, is caught like any other failure, and leaves the default 0 (no
   * proxy).
   */
  private int fetchProxyType() {
    int pType;
    pType = 0;
    if(userPreference != null) {
      try {
        IPluginUserPreferences.proxyType pt= userPreference.getProxyType();
        pType = getProxyType(pt);
        invalidPrefFlag = false;
      } catch (Exception ex) {
        if (invalidPrefFlag == false) {
          LOGGER.error("Error while get preference info from external application: " + ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        } else { /* error already logged */ }
        invalidPrefFlag = true;
      }
    } else { /* External user preference not initialized */ }
    return pType;
  }
  
  /**
   * Defaults to 1, the data only code, both when the source is missing and when the call or
   * mapping fails.
   */
  private int fetchDataRefreshType() {
    int dType = 1;
    if(userPreference != null) {
      try {
        IPluginUserPreferences.dataRefreshType dt= userPreference.getDataRefreshType();
        dType = getDataRefreshType(dt);
        invalidPrefFlag = false;
      } catch (Exception ex) {
        if (invalidPrefFlag == false) {
          LOGGER.error("Error while get preference info from external application: " + ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        } else { /* error already logged */ }
        invalidPrefFlag = true;
      }
    } else { /* External user preference not initialized */ }
    return dType;
  }
  /**
   * Defaults to 3. The external value is stored as returned, with no range check.
   */
  private int fetchDataRefreshInterval() {
    int refreshInterval = 3;
    if(userPreference != null) {
      try {
        refreshInterval = userPreference.getDataRefreshInterval();
        invalidPrefFlag = false;
      } catch (Exception ex) {
        if (invalidPrefFlag == false) {
          LOGGER.error("Error while get preference info from external application: " + ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        } else { /* error already logged */ }
        invalidPrefFlag = true;
      }
    } else { /* External user preference not initialized */ }
    return refreshInterval;
  }
  private int fetchCheckUpdateType() {
    int cType = 1;
    if(userPreference != null) {
      try {
        IPluginUserPreferences.checkUpdateType ct= userPreference.getCheckUpdateType();
        cType = getCheckUpdateType(ct);
        invalidPrefFlag = false;
      } catch (Exception ex) {
        if (invalidPrefFlag == false) {
          LOGGER.error("Error while get preference info from external application: " + ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        } else { /* error already logged */ }
        invalidPrefFlag = true;
      }
    } else { /* External user preference not initialized */ }
    return cType;
  }
  /**
   * Defaults to 5. As with the refresh interval, zero or negative values pass through unchecked.
   */
  private int fetchCheckUpdateInterval() {
    int updateInterval = 5;
    if(userPreference != null) {
      try {
        updateInterval = userPreference.getCheckUpdateInterval();
        invalidPrefFlag = false;
      } catch (Exception ex) {
        if (invalidPrefFlag == false) {
          LOGGER.error("Error while get preference info from external application: " + ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        } else { /* error already logged */ }
        invalidPrefFlag = true;
      }
    } else { /* External user preference not initialized */ }
    return updateInterval;
  }  
  /**
   * Turns the external boolean into the 0 or 1 code; the catch resets to 0 so a failure always
   * reports no authentication.
   */
  private int fetchProxyAuthentication() {
    int authentication = 0;
    if(userPreference != null) {
      try {
        boolean authRequired = userPreference.isProxyRequiresAuthentication();
        if(authRequired) {
          authentication = 1;
        }else {
          authentication = 0;
        }
        invalidPrefFlag = false;
      } catch (Exception ex) {
        if (invalidPrefFlag == false) {
          LOGGER.error("Error while get preference info from external application: " + ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        } else { /* error already logged */ }
        invalidPrefFlag = true;
        authentication = 0;
      }
    } else { /* External user preference not initialized */ }
    return authentication;
  }  
  
  /**
   * Uses invalidPathFlag instead of the shared flag. If the source returns null, isEmpty throws,
   * the outer catch leaves the local null in place, and setRepositoryPath turns it into an empty
   * string.
   */
  private String fetchRepositoryPath() {
    String repositoryPath = "";

    if(userPreference != null) {
      try {
        repositoryPath = userPreference.getRepositoryPath();
        if(repositoryPath.isEmpty() == false) {
          try {
            // The parsed Path is discarded; getPath only serves as a check and throws
            // InvalidPathException for a string the default file system cannot represent.
            @SuppressWarnings("unused")
            Path path = FileSystems.getDefault().getPath(repositoryPath);

            // No error for this path
            invalidPathFlag = false;
          } catch (Exception ex) {
            // Invalid path returned 
            if( invalidPathFlag == false ) {
              // Log the error
              LOGGER.error("Invalid path returned from external application");
            } else { /* error already logged */ }
            
            invalidPathFlag = true;
            // Clears the value so a rejected path is never stored; an empty path skips this branch
            // and is kept as the empty string.
            repositoryPath = "";
          }
        }else { /* This path is empty */
          if( invalidPathFlag == false ) {
            // Log the error
            LOGGER.error("Empty path returned from external application");
          } else { /* error already logged */ }
          
          invalidPathFlag = true;
        }
      } catch (Exception ex) {
        if(invalidPathFlag == false) {
          LOGGER.error("Error while get path from external application: "+ex.getMessage());
          if (LOGGER.isTraceEnabled()) {
            LOGGER.error("", ex);
          }
        }else { /* error already logged */ }
        invalidPathFlag = true;
      }
    } else { /* External user preference not initialized */ }

    return repositoryPath;
  }    

  /**
   * A null argument throws NullPointerException at the switch; the only caller runs it inside its
   * try, so the fetch default applies.
   */
  private static int getDataRefreshType(IPluginUserPreferences.dataRefreshType dt) {
    int dtype;
    switch(dt) {
      case dataRefreshNone:
        dtype = 0;
        break;
      case dataRefreshDataOnly:
        dtype = 1;
        break;
      case dataRefreshDataAndDocs:
        dtype = 2;
        break;
      // Any constant not listed maps to 1, the same code as data only.
      default:
        dtype = 1;
        break;
    }
    return dtype;
  }

  private static int getProxyType(IPluginUserPreferences.proxyType pt) {
    int ptype;
    switch(pt) {
      case proxyTypeNone:
        ptype = 0;
        break;
      case proxyTypeSystem:
        ptype = 1;
        break;
      case proxyTypeManual:
        ptype = 2;
        break;
      // Any constant not listed maps to 0, the same code as no proxy.
      default:
        ptype = 0;
        break;
    }
    return ptype;
  }
  
  /**
   * Manual maps to 0, and automatic or any other constant maps to 1.
   */
  private static int getCheckUpdateType(IPluginUserPreferences.checkUpdateType ct) {
    int ctype = 0;
    switch(ct) {
      case checkUpdateManual:
        ctype = 0;
        break;
      case checkUpdateAutomatic:
        ctype = 1;
        break;
      default:
        ctype = 1;
        break;
    }
    return ctype;
  }
}
