package com.st.microxplorer.plugins.updater.engine;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 *  This class provides management of remote resources access.
 */
public class CheckConnectionManager implements EngineConstants, GuiConstants {

	// Log4J instance
	static final Logger log = LogManager.getLogger(CheckConnectionManager.class.getName());

	/** java.net property that defines the use system proxies. */
	private static final String PROPERTY_SYSTEM_PROXY = "java.net.useSystemProxies";

	/**
	 * 300000 ms is 5 minutes, the lifetime of each cached PAC result in ProxyFinder.
	 */
	private static final long CACHE_TTL_5MINUTES = 300000L;
	/** Constants for user request. */
	private static final int USER_REQUEST_CANCEL   = -1;
	/**
	 * 307 Temporary Redirect has no constant in HttpURLConnection, so it is declared here.
	 */
	private static final int HTTP_TEMP_REDIRECT    = 307;
	/**
	 * The first request runs at depth 0 and a redirect is followed only while depth < 4, so at
	 * most four redirects are followed. A fifth redirect ends with error 3.
	 */
	private static final int MAX_REDIRECT_COUNT    = 4;
	private static final String ERROR_EXCEPTION_TRACE="Exception trace: ";

	/**
	 * These codes are set by openHttpConnexion: 8 for a connect or read timeout, 15 for HTTP 408,
	 * 13 for 503 and 14 for 504. Only these lead getHttpFileSize to retry.
	 */
	private static final List<Integer> RETRYABLE_ERROR_LIST = Arrays.asList(HTTP_CONNECT_TIMEOUT, HTTP_UNAVAILABLE_ERROR,
			HTTP_CLIENT_TIMEOUT_ERROR, HTTP_GATEWAY_ERROR);
	private final UserPreferencesManager userPreferencesMgr;

	//Proxy data
	private String httpProxyName;
	/**
	 * Kept as text and parsed with Integer.valueOf when the client is built. A non-numeric value
	 * throws there and ends as error 3.
	 */
	private String httpProxyPort;
	// Proxy Authentication
	private String userLoggin;
	private String userPassword;

	/**
	 * In defineProxy, 1 selects the system proxy, 2 a manual proxy, and any other value no proxy.
	 * readProxyParameters can turn 2 into 0.
	 */
	private int proxyType;
	private int proxyUse;
	/**
	 * Credentials are kept only when this is 1. Otherwise applyProxySettingsAndAuthentication
	 * blanks them.
	 */
	private int proxyAuth;

	/** Retry mechanism on timeout. */
	private static final int MAX_RETRY_COUNT        = 1;
	private final boolean retryOnTimeout            = true;

	/**
	 * 0 after a 200 response, -1 before an attempt records a result, otherwise one of the positive
	 * codes set in openHttpConnexion.
	 */
	private int openConnectionErrorCode;
	private String errorSentence ;
	private String openErrorSentence;

	/**
	 * Both values are in milliseconds and feed RequestConfig on every open. setHttpTimeOut
	 * replaces them.
	 */
	private int httpConnectionTimeOut=UpdaterConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT;//Configured in milliseconds
	private int httpReadTimeOut=UpdaterConstants.DEFAULT_HTTP_READ_TIMEOUT;

	/**
	 * Created on the first system proxy lookup and then reused, so its PAC cache lasts across
	 * connections.
	 */
	private ProxyFinder proxyFinder = null;

	
	/**
	 * Constructor
	 * @param userPreferencesManager : User preferences manager
	 */
	public CheckConnectionManager(UserPreferencesManager userPreferencesManager) {
		this.userPreferencesMgr = userPreferencesManager;
		errorSentence = "";
		openConnectionErrorCode = HTTP_CONNECT_NONE;
	}
	/**
	 * To retrieve size of a file over http server server.
	 * @param serverFileAddress  : url of the file.
	 * @return size in bytes , -2 case of error.
	 */
	public long getHttpFileSize(String serverFileAddress) {
		// Stays -2 when the address is null or empty, the open fails, or reading the entity
		// throws. A response with no declared length gives a negative value from getContentLength,
		// so -1 is possible too.
		long size = HTTP_GET_SIZE_ERROR;
		// Check connection
		long dateStart = new Date().getTime();
		CloseableHttpResponse urlConnection = null;

		openConnectionErrorCode = HTTP_CONNECT_NONE;
		int timeoutRetryCount = 0;

		if (serverFileAddress != null && !serverFileAddress.isEmpty()) {
			log.debug("getHttpFile size :" + serverFileAddress);
			urlConnection = openHttpConnexion(serverFileAddress, 0);
			// MAX_RETRY_COUNT is 1, so there are at most two attempts. A 403 or 404 is not
			// retried.
			while (urlConnection == null
					&& isRetryAbleError(openConnectionErrorCode)
					&& (timeoutRetryCount  < MAX_RETRY_COUNT)) {
					log.debug("Retrying access on timeout...");
					urlConnection = openHttpConnexion(serverFileAddress, 0);
					timeoutRetryCount++;
			}


			if (urlConnection != null) {
				try {
					size = urlConnection.getEntity().getContentLength();
				} catch (Exception ex) {
					log.error("Unexpected Exception " + ex.getMessage() + " for url : " + serverFileAddress);
				}
			} else {
				// errorSentence changes only here, on a failed open. A successful call leaves the
				// previous message for getErrorMessage.
				errorSentence=openErrorSentence;

			}
			log.debug("Size found : " + size +" for "+ serverFileAddress);
		} else {
			log.error("Invalid url address for size request");
		}
		// The response is always closed here, so only the size leaves this method.
		if (urlConnection != null) {
			try {
				urlConnection.close();
			} catch (IOException ex) {
				log.debug("Unexpected disconnect error... " + ex.getMessage());
			}
		}

		long dateStop = new Date().getTime();
		log.debug("Get http file size execution time : " + (dateStop - dateStart) + " ms.");
		return size;

	}


	/**
	 * Method to open a Http connexion
	 * @param address : url of a remote file to check
	 * @param depth : current depth of connection redirection used in case of redirection response.
	 * @return CloseableHttpResponse instance if the connection succeeded otherwise null.
	 */
	private CloseableHttpResponse openHttpConnexion(String address,int depth) {
		boolean disconnect = false;
		CloseableHttpResponse urlConnection = null;

		long dateStart = new Date().getTime();
		String sentence = "Connection to HTTP Server ..."; 
		log.debug(sentence);
		// Each call, including each nested redirect call, starts from -1 and records its own
		// result.
		openConnectionErrorCode = HTTP_CONNECT_NONE;

		// User preferences are reloaded and the JVM proxy properties rewritten on every attempt
		// and every redirect hop.
		applyProxySettingsAndAuthentication();
		
		// a proxy port that is not a number fails the connection like any other exception
		try {
		CredentialsProvider cp = new BasicCredentialsProvider();
		// Credentials are scoped to the proxy host and port, or to port -1 when there is no port.
		// Login and password are empty strings unless proxy authentication is 1.
		cp.setCredentials(new AuthScope(httpProxyName, ((httpProxyPort!=null ? Integer.valueOf( httpProxyPort): -1))  ), 
				  new UsernamePasswordCredentials(userLoggin, userPassword));
		
		RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(httpConnectionTimeOut)
                .setSocketTimeout(httpReadTimeOut)
                .build();

		HttpHost httpHost=null;
		// An empty host (no proxy, or a system lookup that found DIRECT or nothing) makes the
		// client connect directly.
		if((httpProxyName!=null)&&(!httpProxyName.isEmpty())) {
	      httpHost = new HttpHost(httpProxyName,(httpProxyPort!=null ? Integer.valueOf( httpProxyPort): -1) );
		}
		
			  CloseableHttpClient httpClient =null;
		      if(httpHost!=null) {
				httpClient = HttpClients.custom()
						.setDefaultRequestConfig(requestConfig)
						.setDefaultCredentialsProvider(cp)
						.setProxy(httpHost)
						.build();
		      } else {
			         httpClient = HttpClients.custom()
							.setDefaultRequestConfig(requestConfig)
							.setDefaultCredentialsProvider(cp)
							.build();
		      }
		  
			  HttpGet httpGet = new HttpGet(address); 
			  setSSLContext();
			  try {
					urlConnection =httpClient.execute(httpGet);
				
					int responseCode = urlConnection.getStatusLine().getStatusCode();
					log.debug("urlConnection getResponse done with code :" +responseCode );
					// Only 200 counts as success. Any other 2xx falls to the default branch as
					// error 3.
					switch (responseCode) {
					case HttpURLConnection.HTTP_OK:
						log.debug("Connection Successful http 200");
						openConnectionErrorCode = HTTP_CONNECT_SUCCESS;
						break;
	
					// For 301, 302, 303 and 307 the first response is closed before the Location
					// is opened with depth + 1.
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
					case HTTP_TEMP_REDIRECT:
					case HttpURLConnection.HTTP_SEE_OTHER:
						log.debug("Connection Redirect request http " + responseCode);

						String redirectionLocation = (urlConnection.getFirstHeader("Location")!=null ? urlConnection.getFirstHeader("Location").toString() : null);

						try {

							urlConnection.close();

						} catch (IOException ex) {
							log.debug("Exception while disconnecting.." + ex.getMessage());
						}

						urlConnection = null;
						// With no Location header, null is returned with code -1, which is not
						// retried.
						if ((redirectionLocation != null) && !redirectionLocation.isEmpty()) {
							log.debug("Redirection location : " + redirectionLocation);
							if (depth < MAX_REDIRECT_COUNT) {
								// The nested call sets openConnectionErrorCode itself, so a
								// failure further down the chain keeps the inner code.
								urlConnection = openHttpConnexion(redirectionLocation, depth + 1);
							} else {
								log.debug("Too many Connection Redirection ");
								openConnectionErrorCode = HTTP_CONNECT_ERROR;
								openErrorSentence = "Error during Access to HTTP Server.";
							}
						}
						if (urlConnection != null) {
							openConnectionErrorCode = HTTP_CONNECT_SUCCESS;
							log.debug("Connection Redirection successful ");
						}

						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
						log.error("Problem, Http access forbiden");
						openErrorSentence = "Problem, Http access forbiden";
						openConnectionErrorCode = HTTP_CONNECT_FORBIDDEN;
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						log.error("Problem, file not found on Server");
						openErrorSentence = "Problem, file not found on Server";
						openConnectionErrorCode = HTTP_CONNECT_NOT_FOUND;
						break;
						// http proxy status
					case HttpURLConnection.HTTP_PROXY_AUTH:
						log.error("Proxy authentication required  for: " + address);
						openErrorSentence = "Proxy authentication required ";
						openConnectionErrorCode = HTTP_CONNECT_PROXYAUTH;
						break;
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						log.error("HTTP Client timeout " + address);
						openErrorSentence = "Error HTTP Service temporary unavailable.";
						openConnectionErrorCode = HTTP_CLIENT_TIMEOUT_ERROR;
						break;
					case HttpURLConnection.HTTP_UNAVAILABLE:
						log.error("HTTP Service Unavailable " + address);
						openErrorSentence = "Error HTTP Service temporary unavailable.";
						openConnectionErrorCode = HTTP_UNAVAILABLE_ERROR;
						break;
					case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
						log.error("HTTP Gateway Timeout " + address);
						openErrorSentence = "Error HTTP Service temporary unavailable.";
						openConnectionErrorCode = HTTP_GATEWAY_ERROR;
						break;
	
					case USER_REQUEST_CANCEL:
						log.debug("User Cancel");
						openConnectionErrorCode = HTTP_USER_CANCEL;
						openErrorSentence = "User Cancel Download";
						break;
	
					default: // Other http code are not authorized
						log.error("HTTP unexpected response (" + responseCode + ") for " + address);
						openErrorSentence = "Error during Access to HTTP Server.";
						openConnectionErrorCode = HTTP_CONNECT_ERROR;
						break;
					}
				
			  } catch (ConnectTimeoutException timeException) { // to deal with timeout us open connection
					log.warn("Warning during Server Connection :  timeout " + timeException.getMessage());
					openConnectionErrorCode = HTTP_CONNECT_TIMEOUT;
					openErrorSentence = "Problem during Server Connection : ";
			  }catch (SocketTimeoutException timeException) { // to deal with read time out
					log.warn("Warning during Server Connection :  timeout " + timeException.getMessage());
					openConnectionErrorCode = HTTP_CONNECT_TIMEOUT;
					openErrorSentence = "Problem during Server Connection : ";
			  } catch (IOException exception) {
					log.debug("Exception while disconnecting.." + exception.getMessage());
					openConnectionErrorCode = HTTP_CONNECT_ERROR;
					openErrorSentence = "Problem during Server Connection : ";
			  }
			
			
		} catch (Exception exception) {
			log.error("Problem during Server Connection : " + exception.getMessage());
			openConnectionErrorCode = HTTP_CONNECT_ERROR;
			openErrorSentence = "Problem during Server Connection : ";
			if (log.isTraceEnabled()) {
				log.error(ERROR_EXCEPTION_TRACE,exception);
			}				
		}

		// Any non-zero code releases the response, so callers get either a 200 response or null.
		if ((openConnectionErrorCode != HTTP_CONNECT_SUCCESS) && (urlConnection!=null)) { // Close connection in case of error
			disconnect = true;
		}

		if(disconnect && (urlConnection!=null) ) {
			try {
				urlConnection.close();
			} catch (IOException ex) {
				log.debug("Error cleaning connection : " + ex.getMessage());
			}
			urlConnection = null;
		}

		long dateStop = new Date().getTime();
		log.debug("Open Http connection execution time : " + (dateStop - dateStart) + " ms.");
		return urlConnection;

	}

	/**
	 * Information : Usage of HTTP/HTTPS without using proxy settings.
	 * Parameter: -Dhttp(s).proxyHost= -Dhttp(s).proxyPort= -Dhttp(s).nonProxyHosts=
	 * In our case, we will use dynamic management for proxy definition.
	 */
	private void applyProxySettingsAndAuthentication() {
		defineProxy();
		// Checked after defineProxy, because readProxyParameters may have set the type to 0.
		// Clearing the host keeps a proxy HttpHost from being built.
		if(proxyType== ProxyType_NoProxyCte){
			httpProxyName="";
			httpProxyPort=null;
			userLoggin="";
			userPassword="";
		}
		if(proxyAuth!=ProxyAuth_UserAuthCte) {
			userLoggin="";
			userPassword="";
		}
	}

	/**
	 * Method to set application proxy parameters depending on user preferences or system values.
	 */
	private void defineProxy() {
		readProxyParameters(true);
		switch (proxyType) {
		case ProxyType_SystemProxyCte:
			log.debug("Using System Proxy");

			// This is JVM-wide and affects every other URL connection in the process.
			System.setProperty(PROPERTY_SYSTEM_PROXY, "true");

			// The host is cleared first, so if no HTTP proxy is found the connection goes direct.
			clearProxyProperties();
			httpProxyName = "";
			httpProxyPort = null;
			// On va chercher le premier proxy http disponible.

			List<Proxy> proxyList =  getExtendedSystemProxyList();  
			
			Boolean systemProxyFound = false;
			if (proxyList != null) {
				Proxy proxyLoop;
				Proxy.Type systemProxyType;
				InetSocketAddress socketAddress;
				int lindex = 0, lsize = proxyList.size();

				// The first HTTP entry with an address wins. A DIRECT entry ends the search with
				// no proxy, and other types are skipped.
				while (systemProxyFound == false && lindex < lsize) {
					proxyLoop = proxyList.get(lindex);
					systemProxyType = proxyLoop.type();
					log.debug("System Proxy : " + systemProxyType);
					switch (systemProxyType) {
					case HTTP:

						socketAddress = (InetSocketAddress) proxyLoop.address();
						if (socketAddress != null) {
							httpProxyName = socketAddress.getHostName();
							httpProxyPort = Integer.toString(socketAddress.getPort());
							log.debug("System Proxy : host (" + httpProxyName + ") port (" + httpProxyPort + ")");
							setProxyProperties(httpProxyName, httpProxyPort);
							systemProxyFound = true;
						}
						break;
					case DIRECT:
						systemProxyFound = true;
						break;
					default:
						break;
					}
					lindex++;
				}
			}
			if (systemProxyFound == false) {
				log.warn("No System Proxy  available");
			}
			break;
		case ProxyType_ManualProxyCte:
			log.debug("Using manual Proxy : host (" + httpProxyName + ") port (" + httpProxyPort + ")");
			System.setProperty(PROPERTY_SYSTEM_PROXY, "false");
			setProxyProperties(httpProxyName, httpProxyPort);
			break;
		default:
			log.debug("Using No Proxy");
			System.setProperty(PROPERTY_SYSTEM_PROXY, "false");
			clearProxyProperties();
			break;

		}
	}

	/**
	 * Method to detect the actual manual and authentication settings.
	 */
	private void readProxyParameters(boolean forceReload) {

		// A failed reload is only logged, and the previously loaded values are used.
		if (forceReload) {
			try {
				userPreferencesMgr.reload();
			} catch (Exception ex) {
				log.error(ex.getMessage());
			}
		}
		// Update host name.
		proxyType = this.userPreferencesMgr.getProxyType();
		httpProxyName = this.userPreferencesMgr.getProxyHostname();

		// Update port.
		httpProxyPort = this.userPreferencesMgr.getProxyPort();
		// In case of port is empty set default proxy port
		if(httpProxyPort.isEmpty()){
			httpProxyPort ="8080";
		}

		// Use proxy or not?
		proxyUse = this.userPreferencesMgr.getProxyUsage();

		if (proxyUse == ProxyUse_AllUseCte) {
			userLoggin = this.userPreferencesMgr.getUserLogin();
			userPassword = this.userPreferencesMgr.getUserPassword();
		} else if(httpProxyName.isEmpty() && proxyType==ProxyType_ManualProxyCte ){
			// In case of no proxy host is define disable proxy)
			proxyType= ProxyType_NoProxyCte;
		}


		// Use proxy authentication.
		proxyAuth = this.userPreferencesMgr.getProxyAuthentication();

		userLoggin = this.userPreferencesMgr.getUserLogin();

		userPassword = this.userPreferencesMgr.getUserPassword();
	}

	/**
	 * Set proxy Settings.
	 *
	 * @param proxyHostName : proxy Host name.
	 * @param proxyPort     : proxy Port.
	 */
	private static void setProxyProperties(String proxyHostName, String proxyPort) {

		// The same host and port are set for both http and https, JVM-wide.
		System.setProperty("http.proxyHost", proxyHostName);
		System.setProperty("http.proxyPort", proxyPort);

		System.setProperty("https.proxyHost", proxyHostName);
		System.setProperty("https.proxyPort", proxyPort);
	}

	/**
	 * Clear proxy Properties.
	 */
	private static void clearProxyProperties() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");

		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/**
	 * To know the actual list of proxies available on the system.
	 * @return List of proxies available on the system / null in case of error.
	 */
	private List<Proxy> getSystemProxyList() {
		List<Proxy> resultProxyList = null;
		try {
			// The URL only serves to ask the default selector which proxies apply to a plain HTTP
			// request. A null default selector ends in the caught NullPointerException.
			resultProxyList = ProxySelector.getDefault().select(new URI("http://foo.com/bar"));

		} catch (URISyntaxException | NullPointerException e) {
			log.error("Error during System Proxy discovery.");
		}
		return resultProxyList;
	}
	
	

	/**
	 * To know the actual list of proxies available on the system with advanced system check method.
	 * Return null in case of error.
	 */
	private List<Proxy> getExtendedSystemProxyList() {
		List<Proxy> resultProxyList = null;
		try {

			// If construction fails inside ProxyFinder, its selector stays null and getProxyList
			// returns null, so the default selector is used below.
			if (proxyFinder == null) {
				proxyFinder = new ProxyFinder();
			}
			resultProxyList = proxyFinder.getProxyList();
		} catch (IllegalArgumentException e) {
			log.error("Error during Extended System Proxy discovery.");
		}

		catch (Throwable ex) {
			log.error("Unexpected error during Extended System Proxy discovery.");
		}

		// In case of error, we used default proxy list
		if (resultProxyList == null) {
			resultProxyList = getSystemProxyList();
		}
		
		return resultProxyList;
	}

	
	/**
	 * Internal class to allow proxy management
	 *
	 */
	public class ProxyFinder {
		private ProxySelector proxySelector = null;

		public ProxyFinder() {
			try {
				ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
				// Caches PAC lookups for up to 32 entries, keyed by host, for 5 minutes each.
				proxySearch.setPacCacheSettings(32, CACHE_TTL_5MINUTES, BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST);

				proxySelector = proxySearch.getProxySelector();
			} catch (Throwable ex) {
				log.debug("Unexpected error while initializing ProxyFinder.");
				proxySelector = null;
			}

			if (proxySelector == null) {
				log.debug("No proxySelector available.");
			}
		}

		/**
		 * Method to return proxy list : Directly the proxy object is available using
		 * proxy.address()
		 *
		 * @return list of proxies, null if no proxy selector is available or in case of error.
		 */

		private List<Proxy> getProxyList() {
			List<Proxy> resultProxyList = null;
			log.debug("Use dummy url for proxy detection");

			String address = "http://foo.com/bar";

			try {
				if (proxySelector != null) {
					resultProxyList = proxySelector.select(new URI(address));
				}

			} catch (URISyntaxException | IllegalArgumentException | NullPointerException e) {
				log.error("Error during Extended System Proxy discovery.");
			}

			return resultProxyList;
		}
	}

	/**
	 * To check this type of error could allow retry error mechanism.
	 *
	 * @param errorCode : type of error.
	 * @return true the error allows retry mechanism.
	 */
	private static boolean isRetryAbleError(int errorCode) {
		boolean retryable = false;
		// contains compares the boxed code with equals, so plain int codes match.
		if (RETRYABLE_ERROR_LIST.contains(errorCode)) {
			retryable = true;
		}
		return retryable;
	}

	/**
	 * Get error sentence.
	 * 
	 * @return the errorSentence
	 */
	public String getErrorMessage() {
		return errorSentence;
	}

	// SSL context for secure communication
	void setSSLContext() {
		log.debug("Setting https.protocols support for tlsv1.2");
		// A JVM-wide property, set again before every request.
		System.setProperty("https.protocols", "TLSv1.2" );		
	}
	
	
	/**
	 * To update http connection time out and read timeout
	 *
	 * @param httpConnectionTimeOut: connection timeout in ms
	 * @param httpReadTimeOut:		  read timeout in ms
	 *
	 */

	public void setHttpTimeOut(int httpConnectionTimeOut,int httpReadTimeOut) {
		// Not validated. Apache HttpClient treats 0 as no timeout, and the values apply from the
		// next open.
		this.httpConnectionTimeOut=httpConnectionTimeOut;
		this.httpReadTimeOut=httpReadTimeOut;
	}

	
}
