/*
 * Sets the root element's attributes on the XML document inherited from AbstractXmlFileManage. It
 * acts only when that document and root exist and writing is enabled.
 */
package com.st.microxplorer.plugins.updater.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XmlFileManage extends AbstractXmlFileManage {
    static final Logger log = LogManager.getLogger(XmlFileManage.class.getName());


    /**
     * Empty arguments leave their attribute untouched, and null arguments throw
     * NullPointerException.
     */
    public void setRootAttributes(String name, String version, String dbVersion) {
        if ( (document != null) &&  writeFile &&  (root != null)) {
            if (!name.isEmpty()) {
                root.setAttribute("Name", name);
            }

            if (!version.isEmpty()) {
                root.setAttribute("Version",version);
            }

            if (!dbVersion.isEmpty()) {
                root.setAttribute("DBVersion",dbVersion);
            }

            // The schema location and default namespace are set only alongside a non-empty name.
            if (!name.isEmpty()) {
                root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "ns0:schemaLocation", "http://mcd.vendor.example/modules.php?name=mcu ../../../../../../../doc/V4/Development/Specifications/db/IP_Configs.xsd");
                root.setAttribute("xmlns", "http://mcd.vendor.example/modules.php?name=mcu");
            }
        }
    }

}
