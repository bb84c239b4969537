package com.st.microxplorer.plugins.updater.gui;

import com.st.components.pdscmanager.xml.PdscSchemaCheckerResult;

/**
 * Shows the pdsc errors of a pack to the user; each call returns once the user has seen them.
 */
public interface IPdscErrorDisplay {

  /**
   * @param pdscSchemaCheckerResult the result of the pdsc schema check
   * @param packName the name of the pack
   */
  void displayPdscErrors(PdscSchemaCheckerResult pdscSchemaCheckerResult, String packName);

  /**
   * @param errorMessage the error to show
   * @param packName the name of the pack
   */
  void displayPdscErrors(String errorMessage, String packName);
}
