package com.st.microxplorer.plugins.updater.engine;

import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This thread class allow to check the thirdparties integrity.
 */
public class CheckIntegrityThread extends Thread implements EngineConstants {

	// Log4J instance
	static final Logger log = LogManager.getLogger(CheckIntegrityThread.class.getName());

	/**  The condition to stop the check procedure*/
	private volatile boolean stopCheck = false;
	private UpdaterFile serverUpdater;
	private ComputerFile computerCheck;
	private UserPreferencesManager userPreferencesMgr;
	private PropertyChangeSupport parentSignal;
	private int updaterType;
	private List<String>unknownPdscFileNameList = new ArrayList<String>();
	private String archivePdscPathName;
	/**
	 * Create a new CheckIntegrityThread object.
	 * @param parent: parent PropertyChangeListener
	 * @param computerCheck : analysis tool of repository folders
	 * @param serverUpdater : updater.xml file
	 * @param updaterType : type of update to apply
	 */
	public CheckIntegrityThread(Object parent, UserPreferencesManager userPreferencesManager, ComputerFile computerCheck,
			UpdaterFile serverUpdater, int updaterType) {
		super("updater-integrity-check");
		this.computerCheck = computerCheck;
		this.serverUpdater = serverUpdater;
		this.userPreferencesMgr = userPreferencesManager;
		this.updaterType = updaterType;

		// Set pdsc repository path
		String homeDir = System.getProperty("user.home").replace("\\", "/");
		// Backslashes in the home path are turned into forward slashes so the archive path is
		// uniform on every platform.
		this.archivePdscPathName = homeDir + "/.stm32cubemx/thirdparties/pdsc/";

		// Create pdsc repository folder if does not exist
		File file = new File(archivePdscPathName);
		if (!file.exists()) {
			file.mkdirs();
		}

		// Set parent notifier
		parentSignal = new PropertyChangeSupport(this);
		// parent must implement PropertyChangeListener, otherwise the constructor throws
		// ClassCastException.
		parentSignal.addPropertyChangeListener((PropertyChangeListener) parent);

	}

	/** Stop the process. */
	public void stopCheck() {
		stopCheck = true;
	}

	/** Running thread! */
	public void run() {
		log.debug("Start ChecksIntegrityThread");

		try {
			checkRepository();
			
			if (!unknownPdscFileNameList.isEmpty()) {
				// Archive the unknown or removed version source Packs.pdsc
				for(String pdscFolder: unknownPdscFileNameList) {
					// Archiving is finished before listeners are told.
					Utils.archivePackPdsc(pdscFolder, this.archivePdscPathName);
				}
								
				log.debug("Discovered installed thirdparty packs.");
				// Listeners read index 0 as the "true" flag; pack paths start at index 1.
				unknownPdscFileNameList.add(0, String.valueOf(true)); // First element is thirdparties update info
				// Notify parent with the list of unknown thirdparty packs
				parentSignal.firePropertyChange("CheckIntegrityUnknownTP", unknownPdscFileNameList, false);
			}
			else
			{
				log.debug("No Unexpected thirdparty packs.");
				parentSignal.firePropertyChange("CheckIntegrityResultReset", false, true);
			}

			//request third party plug-in to refresh
			triggerThirdPartyIntegrityCheck();
			
			log.debug("End ChecksIntegrityThread");
		} catch (Exception ex) {
			log.error("Unexpected exception ChecksIntegrityThread" + ex.getMessage());
			// Any failure, including a null list from checkRepository, sends the reset event
			// instead of the list.
			parentSignal.firePropertyChange("CheckIntegrityResultReset", false, true);
		}

	}

	/**
	 * Check current repository.
	 */
	private void checkRepository() {
		String repositoryPath = userPreferencesMgr.getRepositoryPath("");
	
		computerCheck.checkFirmwareVersions(repositoryPath);
		computerCheck.checkThirdPartyVersions(repositoryPath + "/Packs/");

		// Replaces the list built in the field initializer. A null result makes run throw at
		// isEmpty.
		unknownPdscFileNameList = computerCheck.getUndefinedThirdPatiesInstallPathList(serverUpdater);
	}

	/**
	 * Requests the third party plugin to run its integrity check.
	 */
	private void triggerThirdPartyIntegrityCheck() {
		try {
			// Only triggered for specific case
			if ((updaterType==Updater_StandardCte)||(updaterType==Updater_EclipsePluginCte)
					||(updaterType==Updater_CubeIdePluginCte)){
				PluginView thirdPartyPlugin = PluginManage.getPlugin("ThirdParty");
				if (thirdPartyPlugin != null) {
					log.debug("request ThirdParty integrity check.");
					thirdPartyPlugin.getSpecificTask(12, null);
				} else {
					log.error("ThirdParty plugin not available");
				}
			}
		} catch (Exception ex) {
			// A failure here is only logged; the event already sent stands.
			log.error("Unexpected exception during thirdParty notification: " + ex.getMessage());
		}
	}
}
