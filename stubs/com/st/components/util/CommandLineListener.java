// Stand-in for the host's command-line component: the callback of a registered command.
package com.st.components.util;

/**
 * Called when a registered command is typed.
 */
public interface CommandLineListener {

  /**
   * @param args the words typed after the command, never null
   * @return true when the command succeeded
   */
  boolean onCommandEntered(String[] args);
}
