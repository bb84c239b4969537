/*
 * Sorts a user-supplied third-party URL into a type code by downloading the file it names and
 * checking that the content matches the file name. The constructor fixes a temp folder under the
 * updater path and creates it if missing, and every download lands there. checkUserThirdPartyUrl
 * either hands the work to a CheckThirdPartiesThread or checks inline. When inline, it fires
 * "UserTp_Result" with the code on the client's signal. Download progress is reported through the
 * signal given at construction.
 */
package com.st.microxplorer.plugins.updater.engine;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.PdscXmlConstants;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.indexes.CmsisPackIndexFile;
import com.st.microxplorer.plugins.updater.xml.indexes.pindexes.Pdsc;
import com.st.microxplorer.plugins.updater.xml.indexes.vindexes.Pidx;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Third parties manager
 *
 */
public class ThirdPartiesManager implements EngineConstants, GuiConstants, PdscXmlConstants {

  static final Logger log = LogManager.getLogger(ThirdPartiesManager.class.getName());

  private UserPreferencesManager userPreferencesMgr;

  private PropertyChangeSupport progressBarSignal;

  private PropertyChangeSupport parentSignal;

  private String updaterPathName;
  private String tempPathName;

  /**
   * Constructor
   * @param signal Property Change Support reference for broadcasting the progress
   */
  public ThirdPartiesManager(Object parent, UserPreferencesManager userPreferencesManager, PropertyChangeSupport signal) {
    this.userPreferencesMgr = userPreferencesManager;
    this.progressBarSignal = signal;

    updaterPathName = userPreferencesMgr.getUpdaterPath(""); //$NON-NLS-1$

    parentSignal = new PropertyChangeSupport(this);
    // The parent is cast to a listener, so a parent that does not implement PropertyChangeListener
    // throws ClassCastException here.
    parentSignal.addPropertyChangeListener((PropertyChangeListener) parent);

    // The updater path is concatenated as is, so it must end with a separator for temp to be a
    // subfolder of it.
    tempPathName = updaterPathName + "temp/";

    File file = new File(tempPathName);
    if (!file.exists()) {
      file.mkdirs();
    }
  }


  /**
   * Check the user third party url, either in a thread or synchronously
   * @param useThread True when a thread will be started to do the checking, false if the checking is synchronous
   */
  public void checkUserThirdPartyUrl(String thirdPartyUrl, PropertyChangeSupport clientSignal, boolean useThread) {
    if (useThread) {
      CheckThirdPartiesThread checkTp = new CheckThirdPartiesThread(this, thirdPartyUrl, clientSignal);
      checkTp.start();
    } else {
      ServerAccessManage serverAccess = new ServerAccessManage(userPreferencesMgr);
      // A new ServerAccessManage is built per synchronous check from the stored user preferences.
      int tpType = getUserThirdPartyUrlType(thirdPartyUrl, serverAccess);
      clientSignal.firePropertyChange("UserTp_Result", "", tpType); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Check the user third party file (xml)
   */
  private int getUserThirdPartyUrlType(String thirdPartyUrl, ServerAccessManage serverAccess) {

    // The code stays INVALID unless a branch below sets it, for instance when the URL form is
    // unknown, the download fails or the names do not match.
    int urlType = THIRD_PARTY_URL_INVALID;

    if (Pidx.isValidPidxUrl(thirdPartyUrl) || Pdsc.isValidPdscUrl(thirdPartyUrl)) {
      String indexFileName = Utils.getFilenameFromUrl(thirdPartyUrl);
      String baseName = Utils.getBaseName(indexFileName);

      // The download takes the file's own name, so checking the same URL again overwrites the
      // earlier copy.
      String tmpFileName = tempPathName + indexFileName;

      int downloadStatus = serverAccess.readHttpFile(thirdPartyUrl, tmpFileName, 0.0f, progressBarSignal);
      if (downloadStatus == HTTP_READ_SUCCESS) {

        if (Pidx.isValidPidxUrl(thirdPartyUrl)) {

          CmsisPackIndexFile indexFile = new CmsisPackIndexFile();

          if (indexFile.readFile(tmpFileName, 1)) {
            String vendorName = indexFile.getVendor();
            // An index is accepted only when its vendor equals the file's base name ignoring case;
            // base name "Acme" with vendor "ACME" matches.
            if (vendorName.equalsIgnoreCase(baseName)) {
              urlType = THIRD_PARTY_URL_INDEX;
            }
          }
        } else if (Pdsc.isValidPdscUrl(thirdPartyUrl)) {

          PdscPackages pdscPackage = new PdscPackages();

          if (pdscPackage.checkPdscSchema(tmpFileName) && pdscPackage.readFile(tmpFileName, 1)) {
            // The expected name is vendor dot pack name; vendor "Acme" and pack "Lib" give
            // "Acme.Lib", compared to the base name ignoring case.
            StringBuilder sb = new StringBuilder(pdscPackage.getPackVendor());
            sb.append(".");
            sb.append(pdscPackage.getPackName());

            if (sb.toString().equalsIgnoreCase(baseName)) {
              urlType = THIRD_PARTY_URL_PDSC;
            }
          } else {
            // Because of the short-circuit, readFile runs only once the schema check passes; a
            // failure of either one yields the schema code.
            log.warn("Downloaded pdsc has an unsupported schema: " + thirdPartyUrl);
            urlType = THIRD_PARTY_URL_PDSC_SCHEMA;
          }
        }
      } else {
        log.debug("Invalid url");
      }

    }

    return urlType;
  }

}
