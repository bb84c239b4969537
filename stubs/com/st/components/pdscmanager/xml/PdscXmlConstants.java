// Stand-in for the outside pack-description library (CMSIS .pdsc reader): its constant interface.
package com.st.components.pdscmanager.xml;

/**
 * Constants of the pdsc reader. The project only implements this interface and reads none of its
 * names, so it stays empty: any name added here would be inherited by the implementing classes.
 */
public interface PdscXmlConstants {
}
