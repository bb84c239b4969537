/*
 * Wraps single "reg add" calls behind small static setters. Each public method builds a key, a
 * value name and a string data, and regAdd runs one reg process only when Utils.getOSType()
 * returns 1. regAdd waits for that process and turns a non-zero exit into an IOException. The
 * uninstall-version setters choose the registry hive from the kind of installation.
 */
package com.st.microxplorer.plugins.updater.util;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

/**
 * The Windows registry writes made after an installation, through the "reg" command. On other
 * systems there is no registry and they do nothing.
 */
public final class WinRegistry {

	private static final String LAYERS_KEY = "HKCU\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers";
	private static final String UNINSTALL_KEY = "\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";

	private WinRegistry() {
		throw new AssertionError("Static Utilities class");
	}

	/**
	 * Lets the application, not Windows, scale the given executable on high DPI screens.
	 */
	public static void setCompatibilityScallingProperty(String exePath) throws IOException, InterruptedException {
		regAdd(LAYERS_KEY, exePath, "~ HIGHDPIAWARE");
	}

	/** Version shown by the uninstaller entry of the update type 0 application. */
	public static void setMXVersion(String version) throws IOException, InterruptedException {
		setUninstallVersion(Utils.getApplicationSoftwareName(0), version);
	}

	/** Version shown by the uninstaller entry of the update type 3 application. */
	public static void setMFVersion(String version) throws IOException, InterruptedException {
		setUninstallVersion(Utils.getApplicationSoftwareName(3), version);
	}

	private static void setUninstallVersion(String applicationName, String version) throws IOException, InterruptedException {
		// A current-user installation writes under HKCU, and any other writes under HKLM. The
		// application name from Utils is appended after the uninstall key.
		String hive = Utils.isCurrentUserMXInstallation() ? "HKCU" : "HKLM";
		regAdd(hive + UNINSTALL_KEY + applicationName, "DisplayVersion", version);
	}

	private static void regAdd(String key, String valueName, String data) throws IOException, InterruptedException {
		if (Utils.getOSType() == 1) {
			// The value is always written as REG_SZ, and /f overwrites an existing value without a
			// prompt. Merged output is discarded, so the child process cannot stall on a full
			// output pipe.
			Process process = new ProcessBuilder("reg", "add", key, "/v", valueName, "/t", "REG_SZ", "/d", data, "/f")
					.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
			// waitFor blocks until reg exits. The exception names the key and value but not the
			// data.
			if (process.waitFor() != 0) {
				throw new IOException("Registry write failed: " + key + " " + valueName);
			}
		}
	}
}
