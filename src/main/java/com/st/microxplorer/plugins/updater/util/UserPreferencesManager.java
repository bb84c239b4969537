package com.st.microxplorer.plugins.updater.util;

import com.st.microxplorer.plugin.IPluginUserPreferences;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Manages the user preferences. The implementation depends if the prefrences are provided
 * by an external application or not.
 * <br>If an external preference manager is provided, external implementation are called,
 * else then user parameters are stored in internal resource.
 * 
 */
public class UserPreferencesManager implements EngineConstants{
	
	/**
	 * External preferences cover only the repository path, credentials, proxy type, host, port and
	 * authentication, the check-update type and interval, and the data refresh type and interval;
	 * every other setting always goes to parameterSetting.
	 */
	static final Logger LOGGER = LogManager.getLogger(UserPreferencesManager.class.getName());
	
	private ExternalUserPreferencesManager externalUserPreferencesManager;
	private ParameterSetting parameterSetting;
	
	/**
	 * parameterSetting must not be null: many accessors use it even when an external manager is
	 * given. The external manager is loaded once here, before any getter can run.
	 */
	public UserPreferencesManager(final ParameterSetting parameterSetting,final IPluginUserPreferences extUserPreferences) {
		externalUserPreferencesManager = null;
		this.parameterSetting = null;
		
		if (extUserPreferences != null) {
			externalUserPreferencesManager = new ExternalUserPreferencesManager(extUserPreferences);
			externalUserPreferencesManager.load();
		} else {
			LOGGER.debug("No external user preferences specified.");
		}
		/*update internal resource to manage if not provided by external manager*/
		this.parameterSetting = parameterSetting;
	}

	/**
	 * Get the repository path from current user preferences.
	 * @return repository path name.
	 */
	public synchronized String getRepositoryPath(final String defaultRepositoryPath) {
		final String repositoryPath;
		if (externalUserPreferencesManager != null) {
			String repoPath = externalUserPreferencesManager.getRepositoryPath();
			// An empty external path falls back to the given default; the internal branch passes
			// the default to parameterSetting instead.
			if (repoPath.isEmpty()) {
				repoPath = defaultRepositoryPath;
			}
			repositoryPath = repoPath;
		} else {
			repositoryPath = parameterSetting.getProperty("Path", "RepositoryPath", defaultRepositoryPath );
		}
		return repositoryPath;
	}

	/**
	 * Set the repository path to user preferences.
	 * @param repositoryPath repository path name.
	 */
	public synchronized void setRepositoryPath( final String repositoryPath) {
		if( externalUserPreferencesManager != null ) {
			externalUserPreferencesManager.setRepositoryPath(repositoryPath);
		} else {
			parameterSetting.setProperty("Path","RepositoryPath"  , repositoryPath);
		}		
	}

	/**
	 * Get the local file path from user preferences.
	 * @return the local file path name.
	 */
	public synchronized String getLocalPath( final String defaultLocalPath) {
		final String localFilePath = parameterSetting.getProperty("Path",  "LocalFilePath", defaultLocalPath);
		return localFilePath;
	}

	/**
	 * Set the local file path to user preferences.
	 * @param localPath the local file path name.
	 */
	public synchronized void setLocalPath( final String localPath) {
		parameterSetting.setProperty("Path",  "LocalFilePath", localPath);
	}
	
	/**
	 *  Get the updater path.
	 * @return the updater path name.
	 */
	public synchronized String getUpdaterPath(final String defaultPath){
		final String updaterPathName;
		
		updaterPathName = parameterSetting.getProperty("Path", "UpdaterPath", defaultPath);
		
		return updaterPathName;
	}
	
	/**
	 *  Set the updater path.
	 *  @param updaterPathName the updater path name.
	 */
	public synchronized void setUpdaterPath(final String updaterPathName){
		/*Store new value*/
		parameterSetting.setProperty("Path","UpdaterPath", updaterPathName);
	}

	/**
	 *  Get the software path from user preferences.
	 * @return the software path name.
	 */
	public synchronized String getSoftwarePath( final String defaultPath) {
		final String softwarePathName;
		
		softwarePathName = parameterSetting.getProperty("Path","SoftwarePath", defaultPath);
		
		return softwarePathName;
	}
	
	/**
	 * Set the software path to user preferences.
	 * @param softwarePath the software path name.
	 */
	public synchronized void setSoftwarePath(final String softwarePath){
		parameterSetting.setProperty("Path","SoftwarePath", softwarePath);
	}
	
	
	/**
	 * Get user login from user preferences.
	 * @return the user login.
	 */
	public synchronized String getUserLogin() {
		String userLogin = "";
		if (externalUserPreferencesManager != null) {
			userLogin = externalUserPreferencesManager.getUserLogin();
		} else {
			// Remember mode 0 reads the login from session memory only; any other value reads the
			// persisted one. With an external manager this branch is never reached.
			final int rememberCredential = getRememberCredentials();
			switch (rememberCredential) {
			case 0:
				/*use data from session memory*/
				userLogin = parameterSetting.getSessionProperty("Proxy",  "User");
				break;
			default:
				userLogin = parameterSetting.getProperty("Proxy", "User");
				break;
			}
		}
		return userLogin;
	}
	
	/**
	 * Set user login to user preferences.
	 * @param userLogin the user login
	 */
	public synchronized void setUserLogin(final String userLogin) {
		if (externalUserPreferencesManager != null) {
			externalUserPreferencesManager.setUserLogin(userLogin);
		} else {
			// Each mode blanks the other store, so the login is held in one store only. After the
			// mode changes, the getter reads the blanked store and returns "" until the login is
			// set again.
			final int rememberCredential = getRememberCredentials();
			switch (rememberCredential) {
			case 0:
				/*Store the user login in session memory*/
				parameterSetting.setSessionProperty("Proxy", "User", userLogin);
				parameterSetting.setProperty("Proxy", "User", "");/*No store in preferences*/
				break;
			default:
				parameterSetting.setSessionProperty("Proxy", "User", "");/*erase from session memory*/
				/*Store the user login in properties*/
				parameterSetting.setProperty("Proxy", "User",  userLogin);
				break;
			}
		}
	}

	
	/**
	 *  Get the user password from user preferences.
	 * @return the user password.
	 */
	public synchronized String getUserPassword() {
		String userPassword = "";
		if (externalUserPreferencesManager != null) {
			userPassword = externalUserPreferencesManager.getUserPassword();
		} else {
			final int rememberCredential = getRememberCredentials();
			switch (rememberCredential) {
			case 0:
				/*use data from session memory*/
				userPassword = parameterSetting.getSessionProperty("Proxy", "Password");
				break;
			default:
				userPassword =  parameterSetting.getCryptedProperty("Proxy", "Password");
				break;
			}
		}
		return userPassword;
	}

	/**
	 * Set the user password into user preferences.
	 * @param userPassword the user password.
	 */
	public synchronized void setUserPassword(final String userPassword) {
		if (externalUserPreferencesManager != null) {
			externalUserPreferencesManager.setUserPassword(userPassword);
		} else {
			// Same split as for the login: session store in mode 0, persisted store otherwise,
			// with the other store blanked.
			final int rememberCredential = getRememberCredentials();
			switch (rememberCredential) {
			case 0:
				/*Store data for the current session*/
				parameterSetting.setSessionProperty("Proxy", "Password", userPassword);
				parameterSetting.setProperty("Proxy", "Password", "");/*No store in preferences*/
				break;
			default:
				parameterSetting.setSessionProperty("Proxy", "Password", "");/*erase saved user password from session memory*/
				/*Store user password*/
				if (userPassword.isEmpty()) {
					parameterSetting.setProperty("Proxy", "Password", "");
				} else {
					parameterSetting.setCryptedProperty("Proxy", "Password", userPassword);
				}
				break;
			}
		}
	}
	
	/**
	 * Get the Software version from user preferences.
	 * @return the software version.
	 */
	public synchronized String getSoftwareVersion(){
		final String softwareVersion;
		
		softwareVersion = parameterSetting.getProperty("Version", "SoftVersion"); 
			
		return softwareVersion;
	}
	
	/**
	 * Set the software version into user preferences.
	 * @param softwareVersion the software version.
	 */
	public synchronized void setSoftwareVersion(final String softwareVersion){
		parameterSetting.setProperty("Version", "SoftVersion",softwareVersion);
	}
	
	/**
	 * Get the Database version from user preferences.
	 * @return the database version.
	 */
	public synchronized String getDabaseVersion(final String defaultVersion){
		final String dbVersion;
		
		dbVersion = parameterSetting.getProperty("Version","DbVersion",defaultVersion);
		
		return dbVersion;
	}
	
	/**
	 * Set the database version into user preferences.
	 * @param databaseVersion the database version.
	 */
	public synchronized void setDatabaseVersion(final String databaseVersion){
		parameterSetting.setProperty("Version","DbVersion",databaseVersion);
	}

	
	/**
	 * Get the proxy authentication from user preferences.
	 * @return the proxy authentication.
	 */
	public synchronized int getProxyAuthentication() {
		final int authentication;
		if(externalUserPreferencesManager != null ){
			authentication = externalUserPreferencesManager.getProxyAuthentication();
		}else{
			// The key is spelled "Authentification"; renaming it would stop existing saved values
			// from being read.
			authentication = parameterSetting.getProperty("Proxy","Authentification",0);
		}
		return authentication;
	}

	/**
	 * Set the proxy authentication into user preferences.
	 * @param authentication the proxy authentication.
	 */
	public synchronized void setProxyAuthentication(final int authentication) {
		if( externalUserPreferencesManager != null ) {
			externalUserPreferencesManager.setProxyAuthentication(authentication);
		} else {
			// Ints are stored as strings, e.g. 2 becomes "2", and read back through the int
			// overload of getProperty.
			parameterSetting.setProperty("Proxy" ,"Authentification"   , String.valueOf(authentication));
		}
	}
	
	/**
	 * Get the credential memory status.
	 * @return the credential memory status.
	 */
	public synchronized int getRememberCredentials() {
		final int rememberCredential;
		if (externalUserPreferencesManager == null) {
			// An absent setting defaults to 1, meaning credentials are persisted. External
			// preferences cannot hold this flag, so they always report 1.
			rememberCredential = parameterSetting.getProperty("Proxy", "RememberAuth", 1);
		}else{
			/*this option is not supported by external preference, persistency use*/
			rememberCredential = 1;
		}
		return rememberCredential;
	}

	/**
	 * Set the credential memory status.
	 * @param rememberCredential the credential memory status.
	 */
	public synchronized void setRememberCredentials(final int rememberCredential) {
		if (externalUserPreferencesManager != null) {
			// With external preferences the value is dropped, not stored internally.
			LOGGER.debug("Not supported by external preferences");
		}else{
			parameterSetting.setProperty("Proxy", "RememberAuth",String.valueOf(rememberCredential));
		}
	}

	
	/**
	 * Get the proxy type from user preferences.
	 * @return the proxy type.
	 */
	public synchronized int getProxyType() {
		final int proxyType;
		if(externalUserPreferencesManager != null ){
			proxyType = externalUserPreferencesManager.getProxyType();
		}else{
			proxyType = parameterSetting.getProperty("Proxy", "Type",0);
		}
		return proxyType;
	}

	/**
	 * Set the proxy type into user preferences.
	 * @param proxyType the proxy type.
	 */
	public synchronized void setProxyType(final int proxyType) {
		if( externalUserPreferencesManager != null ) {
			externalUserPreferencesManager.setProxyType(proxyType);
		} else {
			parameterSetting.setProperty("Proxy", "Type", String.valueOf(proxyType));
		}
	}
	
	/**
	 *  Get the http name from user preferences.
	 * @return the http name.
	 */
	public synchronized String getProxyHostname() {
		final String proxyHostname;
		if(externalUserPreferencesManager != null ){
			proxyHostname = externalUserPreferencesManager.getProxyHostName();
		}else{
			proxyHostname = parameterSetting.getProperty("Proxy","HttpName");
		}
		return proxyHostname;
	}

	/**
	 *  Set the  http name into user preferences.
	 * @param proxyHostname the http name.
	 */
	public synchronized void setProxyHostName( final String proxyHostname) {
		LOGGER.debug("Set proxyHostName preference");
		if( externalUserPreferencesManager != null ) {
			externalUserPreferencesManager.setProxyHostName(proxyHostname);
		} else {
			parameterSetting.setProperty("Proxy","HttpName", proxyHostname);
		}
	}

	
	/**
	 * Get the http port value from user preferences.
	 * @return the http port.
	 */
	public synchronized String getProxyPort() {
		final String proxyPort;
		if( externalUserPreferencesManager != null ) {
			proxyPort = externalUserPreferencesManager.getProxyPort();
		} else {
			proxyPort = parameterSetting.getProperty("Proxy","HttpPort", "");
		}
		return proxyPort;
	}


	/**
	 * Set the http port value into user preferences.
	 * @param proxyPort the http port.
	 */
	public synchronized void setProxyPort(final String proxyPort) {
		if( externalUserPreferencesManager != null ) {
			externalUserPreferencesManager.setProxyPort(proxyPort);
		} else {
			parameterSetting.setProperty("Proxy", "HttpPort", proxyPort);
		}
	}
	
	/**
	 *  Get the proxy status.
	 * @return the proxy status.
	 */
	public synchronized int getProxyConnectionStatus() {
		final int connectionStatus;
		// There is no external branch: with external preferences getRememberCredentials returns 1,
		// so the persisted status is read.
		final int rememberCredential = getRememberCredentials();
		switch (rememberCredential) {
		case 0:
			connectionStatus = parameterSetting.getSessionProperty("Proxy", "Test", 0);
			break;
		default:
			connectionStatus = parameterSetting.getProperty("Proxy", "Test", 0);
			break;
		}
		return connectionStatus;
	}
	
	
	/**
	 * Set the proxy status.
	 * @param proxyConnectionStatus the proxy status.
	 */
	public synchronized void setProxyConnectionStatus(final int proxyConnectionStatus) {
		final int rememberCredential = getRememberCredentials();
		switch (rememberCredential) {
		// In mode 0 the real status stays in session memory and the persisted entry is pinned to
		// 1; in any other mode both stores get the same value.
		case 0:
			parameterSetting.setSessionProperty("Proxy", "Test", String.valueOf(proxyConnectionStatus));
			/*persist a fixed status instead of the session one*/
			parameterSetting.setProperty("Proxy", "Test", String.valueOf(1));
			break;
		default:
			parameterSetting.setSessionProperty("Proxy", "Test", String.valueOf(proxyConnectionStatus));
			parameterSetting.setProperty("Proxy", "Test", String.valueOf(proxyConnectionStatus));
			break;
		}
		// With external preferences the status is still written only internally; this debug
		// message is the only extra step.
		if (externalUserPreferencesManager != null) {
			LOGGER.debug("Notify proxy connection status");
		}
	}

	
	/**
	 *  get the proxy use from user preferences.
	 * @return the proxy use.
	 */
	public synchronized int getProxyUsage(){
		// Always internal, even with external preferences; the default is 1 when unset.
		final int proxyUse = parameterSetting.getProperty("Proxy","OneProxy",1);
		return proxyUse;
	}


	/**
	 * Save the proxy use into user preferences.
	 * @param proxyUse the proxy use.
	 */
	public synchronized void setProxyUse(final int proxyUse){
		parameterSetting.setProperty("Proxy","OneProxy", String.valueOf(proxyUse));
	}
	
	/**
	 * Get check update type from user preferences.
	 * @return the check update type.
	 */
	public synchronized int getCheckUpdateType(){
		final int checkType;
		if(externalUserPreferencesManager != null ){
			checkType = externalUserPreferencesManager.getCheckUpdateType();
		}else{
			// The default check type is 1 when unset.
			checkType = parameterSetting.getProperty("TimeDate","CheckType",1);
		}
		
		return checkType;
	}
	
	/**
	 * Set the type updater check into user preferences.
	 * @param chekType the check updater type.
	 */
	public synchronized void setCheckUpdateType(final int chekType){
		if(externalUserPreferencesManager != null ){
			externalUserPreferencesManager.setCheckUpdateType(chekType);
		}else{
			parameterSetting.setProperty("TimeDate","CheckType",String.valueOf(chekType));
		}
	}

	
	/**
	 * Get data refresh type from user preferences.
	 * @return the data refresh type.
	 */
	public synchronized int getDataRefreshType(){
		final int dataRefereshType;
		if(externalUserPreferencesManager != null ){
			dataRefereshType = externalUserPreferencesManager.getDataRefreshType();
		}else{
			// The default refresh type is 1 when unset.
			dataRefereshType = parameterSetting.getProperty("Data","DataRefresh",  1);
		}
		return dataRefereshType;
	}

	/**
	 * Set the data refresh type into user preferences.
	 * @param dataRefreshType the data refresh type.
	 */
	public synchronized void setDataRefreshType(final int dataRefreshType){
		if(externalUserPreferencesManager != null ){
			externalUserPreferencesManager.setDataRefreshType(dataRefreshType);
		}else{
			parameterSetting.setProperty("Data","DataRefresh",String.valueOf(dataRefreshType));
		}
	}

	/**
	 * Get check data refresh interval in day from user preferences.
	 * @return the interval day.
	 */
	public synchronized int getDataRefreshInterval(){
		final int dataRefreshInterval;
		if(externalUserPreferencesManager != null ){
			dataRefreshInterval = externalUserPreferencesManager.getDataRefreshInterval();
		}else{
			// The default interval is 3 days when unset.
			dataRefreshInterval = parameterSetting.getProperty("Data","DataIntervalDay",3);
		}
		return dataRefreshInterval;
	}

	/**
	 * set the auto data refresh  interval in day into user preferences.
	 * @param dataRefreshInterval the auto data refresh interval in day.
	 */
	public synchronized void setDataRefreshInterval(final int dataRefreshInterval){
		if(externalUserPreferencesManager != null ){
			externalUserPreferencesManager.setDataRefreshInterval(dataRefreshInterval);
		}else{
			parameterSetting.setProperty("Data","DataIntervalDay", String.valueOf(dataRefreshInterval));
		}
	}
	
	/**
	 * get data refresh last check date.
	 * @return the data refresh last check date.
	 */
	public synchronized long getDataRefreshLastCheckDate() {
		// Timestamps default to 0 when unset and are stored as decimal strings, e.g. 12345 becomes
		// "12345".
		final long lasCheckDate = parameterSetting.getProperty("Data","DataLastStamp", 0L);
		return lasCheckDate;
	}

	/**
	 *  set data refresh last check date.
	 * @param lastCheckDate the data refresh last check date.
	 */
	public synchronized void setDataRefreshLastCheckDate(final long lastCheckDate) {
		parameterSetting.setProperty("Data","DataLastStamp", String.valueOf(lastCheckDate));
	}
	
	/**
	 * get the software type from the configuration parameters.
	 * @return the software type.
	 */
	public synchronized int getSoftwareType() {
		/*read parameters*/
		final int softwareType = parameterSetting.getProperty("Version", "SoftType",0);
		return softwareType;
	}

	/**
	 * set the software type to configurations parameters.
	 * @param softwareType the software type.
	 */
	public synchronized void setSoftwareType(final int softwareType) {
		parameterSetting.setProperty("Version", "SoftType", String.valueOf(softwareType));		
	}
	
	/**
	 * get last check connection date.
	 * @return the last check connection.
	 */
	public synchronized long getLastCheckConnectionDate() {
		final long lasCheckConnectionDate = parameterSetting.getProperty("TimeDate","LastCheckConnectionStamp", 0L);
		return lasCheckConnectionDate;
	}
	
	/**
	 * Set the last date of device check connection to user preferences.
	 * @param lastCheckConnectionDate the last date of device check connection.
	 */
	public synchronized void setLastCheckConnectionDate(final long lastCheckConnectionDate){
		parameterSetting.setProperty("TimeDate","LastCheckConnectionStamp",String.valueOf(lastCheckConnectionDate));
	}
	
	/**
	 * get the last check date.
	 * @return the last check date.
	 */
	public synchronized long getLastCheckDate() {
		final long lasCheckDate = parameterSetting.getProperty("TimeDate","LastCheckStamp", 0L);
		return lasCheckDate;
	}
	
	/**
	 * Set the last date of updater check to user preferences.
	 * @param lastCheckDate the last date of updater check.
	 */
	public synchronized void setLastCheckDate(final long lastCheckDate){
		parameterSetting.setProperty("TimeDate","LastCheckStamp",String.valueOf(lastCheckDate));
	}

	
	public synchronized int getDisplayFWpack(){
		// Section and key are both "Options"; the default is 1 when unset.
		final int displayMode = parameterSetting.getProperty("Options", "Options", 1);
		return displayMode;
	}
	
	public synchronized void setDisplayFWpack(final int displayMode){
		parameterSetting.setProperty("Options", "Options", String.valueOf(displayMode));
	}
	
	/**
	 * get the software copy state.
	 * @return the software copy state.
	 */
	public synchronized int getSoftCopyState(){
		final int softCopyState = parameterSetting.getProperty("ReStart", "SoftCopy",0);
		return softCopyState;
	}
	
	/**
	 * set software copy state.
	 * @param softCopyState the software copy state.
	 */
	public synchronized void setSoftCopyState(final int softCopyState){
		parameterSetting.setProperty("ReStart" ,"SoftCopy", String.valueOf(softCopyState));
	}

	/**
	 * get start result status.
	 * @return the start result status;
	 */
	public synchronized int getStartResultStatus(){
		final int startResult = parameterSetting.getProperty("ReStart","StartResult", 0);
		return startResult;
	}
	
	/**
	 * set start result status.
	 * @param startResultStatus the start result status.
	 */
	public synchronized void setStartResultStatus(final int startResultStatus){
		parameterSetting.setProperty("ReStart", "StartResult", String.valueOf(startResultStatus));
	}
	
	/**
	 * Get the set new library user windows with from user preferences.
	 * @return set new library user windows with.
	 */
	public synchronized int getNewLibWidth(){
		// Window sizes default to 0 when unset.
		final int width = parameterSetting.getProperty("WindowSize", "NewLibWidth", 0);
		return width;
	}
	
	/**
	 * Get the check library user windows with from user preferences.
	 * @return check library user windows with.
	 */
	public synchronized int getCheckLibWidth(){
		final int width = parameterSetting.getProperty("WindowSize","CheckLibWidth", 0);
		return width;
	}
	
	/**
	 * get set new library user windows height from user preferences.
	 * @return set new library user windows height.
	 */
	public synchronized int getNewLibHeight(){
		final int height = parameterSetting.getProperty("WindowSize", "NewLibHeight", 0);
		return height;
	}
	
	/**
	 * get check library user windows height from user preferences.
	 * @return check library user windows height.
	 */
	public synchronized int getCheckLibHeight(){
		final int height = parameterSetting.getProperty("WindowSize", "CheckLibHeight", 0);
		return height;
	}
	
	/**
	 * Set the new library user window width into user preferences.
	 * @param width the new library user window width.
	 */
	public synchronized void setNewLibWidth(final int width){
		parameterSetting.setProperty("WindowSize" ,"NewLibWidth"      , String.valueOf(width));
	}
	
	/**
	 * Set the check library user window width into user preferences.
	 * @param width the check library user window width.
	 */
	public synchronized void setCheckLibWidth(final int width){
		parameterSetting.setProperty("WindowSize","CheckLibWidth", String.valueOf(width));
	}
	
	/**
	 * Set the new library user window height into user preferences.
	 * @param height the new library user window height.
	 */
	public synchronized void setNewLibHeight(final int height){
		parameterSetting.setProperty("WindowSize","NewLibHeight"     ,String.valueOf(height));
	}
	
	/**
	 * Set the check library user window height into user preferences.
	 * @param height the check library user window height.
	 */
	public synchronized void setCheckLibHeight(final int height){
		parameterSetting.setProperty("WindowSize","CheckLibHeight", String.valueOf(height));
	}
	


	/**
	 *  Get the keep alive request status.
	 * @return the keep alive request status.
	 */
	public synchronized boolean getKeepAlive( final boolean defaultKeepAlive ) {
		// parseBoolean gives true only for "true" in any letter case; a stored value such as "yes"
		// reads as false, not as the default.
		final boolean keepAlive = Boolean.parseBoolean( parameterSetting.getProperty("TimeDate", "KeepAlive", String.valueOf(defaultKeepAlive) ));
		return keepAlive;
	}
	
	/**
	 * Set keep alive request status into user preferences.
	 * @param keepAlive the keep alive request status.
	 */
	public synchronized void setKeepAlive(final boolean keepAlive) {
		parameterSetting.setProperty("TimeDate", "KeepAlive", String.valueOf(keepAlive));
	}


	
	/**
	 * Get auto-check update interval in day from user preferences.
	 * @return the interval day.
	 */
	public synchronized int getIntervalDayCheck(){
		final int intervalDay;
		if(externalUserPreferencesManager != null ){
			intervalDay = externalUserPreferencesManager.getCheckUpdateInterval();
		}else{
			// The default interval is 5 days when unset.
			intervalDay = parameterSetting.getProperty("TimeDate","IntervalDayCheck", 5);
		}
		return intervalDay;
	}

	/**
	 * set the auto-check updater interval in day into user preferences.
	 * @param intervalDay the auto-check updater interval in day.
	 */
	public synchronized void setIntervalDayCheck(final int intervalDay){
		if(externalUserPreferencesManager != null ){
			externalUserPreferencesManager.setCheckUpdateInterval(intervalDay);
		}else{
			parameterSetting.setProperty("TimeDate","IntervalDayCheck", String.valueOf(intervalDay));
		}
	}

	
	/**
	 * Get the patch update type.
	 * @return patch update type.
	 */
	public synchronized int getPathUpdateType() {
		final int patchUpdateType = parameterSetting.getProperty("TimeDate", "PatchUpdate",0);	
		return patchUpdateType;
	}

	/**
	 * Set the patch update type.
	 * @param patchUPdateType the patch update type.
	 */
	public synchronized void setPatchUpdateType(final int patchUPdateType){
		parameterSetting.setProperty("TimeDate","PatchUpdate", String.valueOf(patchUPdateType));
	}

	
	/**
	 * Reload saved data.
	 */
	public synchronized void reload() {
		try {
			// The internal store is reloaded first; if it throws, the external one is not
			// reloaded, and the exception is only logged.
			parameterSetting.reload();
			if (externalUserPreferencesManager != null) {
				externalUserPreferencesManager.reload();
			}
		}  catch (Exception ex) {
			LOGGER.error(ex.getMessage());
		}
	}
	
	/**
	 * Save user preferences data.
	 * @return true if save preferences is a success, false else.
	 */
	public synchronized boolean save() {
		boolean retStatus = false;
		try{
			// The result reflects parameterSetting.save() only. The external save matters only if
			// it throws, which turns the result into false even when the internal save succeeded.
			retStatus = parameterSetting.save();
			if(externalUserPreferencesManager != null ){
				externalUserPreferencesManager.save();
			}
		}catch(Exception ex){
			retStatus = false;
			LOGGER.error(ex.getMessage());
		}
		return retStatus;
	}

}
