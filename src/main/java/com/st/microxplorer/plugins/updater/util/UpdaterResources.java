/*
 * Reads nine server URLs once, from the classpath resource infos.properties, when the class is
 * first loaded, and exposes them through static getters. getServerUrl and getRootUrl return two of
 * them, and getUrl(int) selects one of the other seven by a numeric id. A key missing from the
 * file yields an empty string. Any failure while loading sets every URL to an empty string, so
 * callers never receive null.
 */
package com.st.microxplorer.plugins.updater.util;

import com.st.microxplorer.plugin.PluginViewConstants;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;

import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Static class to retrieve Updater server Urls.
 * 
 *
 */
public final class UpdaterResources implements EngineConstants, PluginViewConstants{
	static final Logger LOG = LogManager.getLogger(UpdaterResources.class.getName());
	
	private static final String UPDATER_SERVER_URL;/*main server*/
	private static final String UPDATER_ROOT_URL;/*main server access*/
	private static final String UPDATER_ANALYTICS_URL;/*analytics server*/
	private static final String UPDATER_ADS_IMG_URL;/*ads server*/
	private static final String UPDATER_CAD_URL;/*CAD server*/
	private static final String UPDATER_MD5_URl;/*MD5 server*/
	private static final String UPDATER_VIDEO_DB_URL;/*Videos server*/
	private static final String UPDATER_FINDER_DB_URL;/*finder server*/
	private static final String UPDATER_CHECK_CONNECTION_URL;/*check connection server*/
	
	static{
		// Locals are used because each static final field must be assigned exactly once; both the
		// try and catch paths fill these, and the fields are copied from them afterwards.
		String url_www_server;
		String url_www_root_access;
		String url_analytics_server;
		String url_ads_server;
		String url_cad_server;
		String url_md5_server;
		String url_video_db_server;
		String url_finder_db_server;
		String url_check_connection_server;
		/*load file infos.properties*/
		try (InputStream inputStream = UpdaterResources.class.getClassLoader().getResourceAsStream("infos.properties")) {
			Properties properties = new Properties();
			// If the resource is absent, getResourceAsStream returns null and load throws a
			// NullPointerException, which the catch below handles.
			properties.load(inputStream);
			/*url server*/
			url_www_server = getUrl("www_server", properties);
			url_www_root_access = getUrl("www_root_url", properties);
			url_analytics_server = getUrl("analytics_url", properties);
			url_ads_server = getUrl("ads_img_url", properties);
			url_cad_server = getUrl("cad_url", properties);
			url_md5_server = getUrl("md5_url", properties);
			url_video_db_server = getUrl("videodb_url", properties);
			url_finder_db_server = getUrl("mcufinderdb_url", properties);
			url_check_connection_server = getUrl("checkconnection_url", properties);
			
		}catch(Exception ex){
			LOG.error("Unable to retrieve updater server urls " + ex.getMessage());
			url_www_root_access = "";
			url_www_server = "";
			url_analytics_server = "";
			url_ads_server = "";
			url_cad_server = "";
			url_md5_server="";
			url_video_db_server = "";
			url_finder_db_server = "";
			url_check_connection_server = "";
		}
		UPDATER_ROOT_URL=url_www_root_access;
		UPDATER_SERVER_URL=url_www_server;
		UPDATER_ANALYTICS_URL=url_analytics_server;
		UPDATER_ADS_IMG_URL=url_ads_server;
		UPDATER_CAD_URL=url_cad_server;
		UPDATER_MD5_URl=url_md5_server;
		UPDATER_VIDEO_DB_URL=url_video_db_server;
		UPDATER_FINDER_DB_URL = url_finder_db_server;
		UPDATER_CHECK_CONNECTION_URL = url_check_connection_server;
	}
	
	/**
	 * Turns an absent key into an empty string, so for example a file without mcufinderdb_url
	 * leaves the finder URL as "".
	 */
	private static final String getUrl(final String urlName,final Properties properties) {
		final String foundUrl = properties.getProperty(urlName);
		final String url;
		if (foundUrl != null) {
			url = foundUrl;
		} else {
			url = "";
		}
		return url;
	}
	
	
	/**
	 * get Updater server Url.
	 * @return Updater server url.
	 */
	public static final String getServerUrl(){
		return UPDATER_SERVER_URL;
	}


	/**
	 * Retrieve the root url.
	 * @return the root url.
	 */
	public static final String getRootUrl() {
		return UPDATER_ROOT_URL;
	}
	
	/**
	 * Get URL
	 * @param urlId url Id.
	 * @return url
	 */
	public static final String getUrl(final int urlId) {
		final String url;
		// Ids 0 through 6 each select one field; any other id, for example 7 or -1, falls to the
		// default and returns "".
		switch (urlId){
		case 0:
			url = UPDATER_ANALYTICS_URL;
			break;
		case 1:
			url = UPDATER_ADS_IMG_URL;
			break;
		case 2:
			url = UPDATER_VIDEO_DB_URL;
			break;
		case 3:
			url = UPDATER_FINDER_DB_URL;
			break;
		case 4:
			url = UPDATER_CAD_URL;
			break;
		case 5:
			url = UPDATER_MD5_URl;
			break;
		case 6:
			url = UPDATER_CHECK_CONNECTION_URL;
			break;
		default:
			url = "";
		}
		return url;
	}

	/**
	 * Constructor.
	 */
	private UpdaterResources() {
		// Throwing here means any call that reaches the constructor fails, which keeps the class
		// static-only.
		throw new AssertionError();
	}
}
