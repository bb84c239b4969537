// Stand-in for the outside pack-description library (CMSIS .pdsc reader): result of a pdsc check.
package com.st.components.pdscmanager.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of {@link PdscPackages#checkPdscSchema(String)}: one message per missing or unreadable
 * part of the file; no message means the file is valid.
 */
public class PdscSchemaCheckerResult {

  private final List<String> errors = new ArrayList<>();

  void addError(String error) {
    errors.add(error);
  }

  /** @return true when the check found no error */
  public boolean isValid() {
    return errors.isEmpty();
  }

  /** @return the error messages, in the order found */
  public List<String> getErrors() {
    return Collections.unmodifiableList(errors);
  }

  @Override
  public String toString() {
    return isValid() ? "valid" : String.join("\n", errors);
  }
}
