/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

/**
 * Types of the application that hosts a plug-in.
 */
public interface PluginViewConstants {
    int STM32CUBEMX = 0;
    int STANDALONEUPDATER = 1;
    int ECLIPSEPLUGIN = 2;
    int STANDALONEMCUFINDER = 3;
    int STM8CUBEMX = 4;
    int CUBEIDEPLUGIN = 5;
}
