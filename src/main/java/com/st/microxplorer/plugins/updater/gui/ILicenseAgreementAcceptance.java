package com.st.microxplorer.plugins.updater.gui;

import java.io.File;

/**
 * Asks whether the licence of a pack is accepted before it is installed.
 */
public interface ILicenseAgreementAcceptance {

  /**
   * @param licenseFileToDisplay the licence file of the pack
   * @param licensedProductName the displayable pack name
   * @param acceptMode 0 accept, 1 deny, 2 ask the user
   * @return true when the installation may go on
   */
  boolean isLicenseAgreementAccepted(File licenseFileToDisplay, String licensedProductName, int acceptMode);
}
