/*
 * Reads a control-flags resource and checks which flag is held for each vendor, name and version.
 * It then applies the flags to the packs of a definitions file, where passing null instead of
 * flags clears them again.
 */
package com.st.microxplorer.plugins.updater.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugins.updater.xml.packcontrol.PackControlFlags;

import org.junit.jupiter.api.Test;

class PackControlFlagsTest {

    @Test
    void flagsHeldAreDefinedAndOthersAreNot() throws Exception {
        PackControlFlags flags = new PackControlFlags();
        assertTrue(flags.readFile(UpdaterFileTest.resource("PacksControlFlags.xml")));
        assertTrue(flags.isFlagDefined("Acme", "Widgets", "1.2.0", "Denied"));
        assertTrue(flags.isFlagDefined("Acme", "Widgets", "1.0.0", "Made4STM32"));
        // The flag is held for version 1.2.0 only, not 1.0.0, and for vendor Acme only.
        assertFalse(flags.isFlagDefined("Acme", "Widgets", "1.0.0", "Denied"));
        assertFalse(flags.isFlagDefined("Other", "Widgets", "1.2.0", "Denied"));

        // as the server packs receive them
        UpdaterFile updaterFile = new UpdaterFile();
        assertTrue(updaterFile.readFile(UpdaterFileTest.resource("STMUpdaterDefinitions.xml")));
        // Applied with core version 6.9.0, the Denied flag appears on the pack, Made4STM32 carries
        // 2.0, and the pack is no longer compatible.
        updaterFile.updatePackControlFlags(flags, "6.9.0");
        PackComponent pack = updaterFile.getThirdPartyList().get(0);
        assertTrue(pack.isFlagDefined("Denied"));
        assertEquals("2.0", pack.getFlagValue("Made4STM32"));
        assertFalse(pack.isCubeMXCompatible());
        // Null flags clear what was applied, and the pack counts as compatible again.
        updaterFile.updatePackControlFlags(null, "6.9.0");
        assertFalse(pack.isFlagDefined("Denied"));
        assertTrue(pack.isCubeMXCompatible());
    }
}
