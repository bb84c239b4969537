/*
 * Holds one pack description entry, built either from a pdsc element of a read index or from a
 * pdsc URL the user adds, and writes it back as an element. The static helpers check URLs and
 * order version strings, and isNewerThan and isInRange build on them. getFullUrl joins the stored
 * folder URL with the vendor.name.pdsc file name, adding a slash when the folder URL lacks one.
 */
package com.st.microxplorer.plugins.updater.xml.indexes.pindexes;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One pdsc entry of a CMSIS pack index (a pdsc element of pindex):
 * {@code <pdsc url="http://host/path/" vendor="V" name="N" version="1.0.0" [deprecated="date"] [replacement="V.N"]/>}.
 * The pdsc file itself is url + "V.N.pdsc".
 */
public class Pdsc {

	private static final String PDSC_EXTENSION = ".pdsc";

	private String url;
	private String vendor;
	private String name;
	private String version;
	private String deprecated;

	/**
	 * Missing attributes come back from getAttribute as empty strings. An entry without deprecated
	 * therefore counts as current, and one without version is treated by isNewerThan as newer than
	 * anything.
	 */
	public Pdsc(Element element) {
		url = element.getAttribute("url");
		vendor = element.getAttribute("vendor");
		name = element.getAttribute("name");
		version = element.getAttribute("version");
		deprecated = element.getAttribute("deprecated");
	}

	/**
	 * Entry for the full URL of a pdsc file, e.g. "http://host/path/V.N.pdsc" gives url
	 * "http://host/path/", vendor "V" and name "N"; the version is not known.
	 */
	public Pdsc(String fullUrl) {
		// Precondition: fullUrl ends with .pdsc, as isValidPdscUrl checks, because the extension
		// is cut off by length. Only the first dot splits vendor from name, so V.N.x.pdsc gives
		// vendor V and name N.x; with no dot the vendor is empty and the whole base name becomes
		// the name.
		int index = fullUrl.lastIndexOf('/') + 1;
		url = fullUrl.substring(0, index);
		String baseName = fullUrl.substring(index, fullUrl.length() - PDSC_EXTENSION.length());
		index = baseName.indexOf('.');
		vendor = (index == -1) ? "" : baseName.substring(0, index);
		name = baseName.substring(index + 1);
		version = "";
		deprecated = "";
	}

	/**
	 * An http or https URL whose path ends with ".pdsc".
	 */
	public static boolean isValidPdscUrl(String url) {
		String lowerUrl = url.toLowerCase(Locale.ROOT);
		return (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) && lowerUrl.endsWith(PDSC_EXTENSION);
	}

	/**
	 * True when the version lies within minVersion and maxVersion, an empty bound being open.
	 */
	public static boolean isInRange(String version, String minVersion, String maxVersion) {
		return (minVersion.isEmpty() || (compareVersions(version, minVersion) >= 0))
				&& (maxVersion.isEmpty() || (compareVersions(version, maxVersion) <= 0));
	}

	/**
	 * Compares dotted versions field by field, numerically where both fields are numbers; a
	 * missing field counts as 0, and a pre-release ("1.0.0-rc1") comes before its release.
	 * Returns -1, 0 or 1.
	 */
	public static int compareVersions(String version1, String version2) {
		// The limit of 2 keeps everything after the first hyphen as one pre-release part, so
		// 1.0.0-rc-2 splits into 1.0.0 and rc-2.
		String[] split1 = version1.trim().split("-", 2);
		String[] split2 = version2.trim().split("-", 2);
		String[] fields1 = split1[0].split("\\.");
		String[] fields2 = split2[0].split("\\.");
		int result = 0;
		for (int index = 0; (result == 0) && (index < Math.max(fields1.length, fields2.length)); index++) {
			String field1 = (index < fields1.length) ? fields1[index] : "0";
			String field2 = (index < fields2.length) ? fields2[index] : "0";
			try {
				// For example, 1.10 against 1.9 gives 1 because the fields compare as numbers, and
				// 1.0 against 1.0.0 gives 0 because the missing field counts as 0. A field that is
				// not a number falls back to text order.
				result = Long.compare(Long.parseLong(field1), Long.parseLong(field2));
			} catch (NumberFormatException ex) {
				result = field1.compareTo(field2);
			}
		}
		if (result == 0) {
			if (split1.length != split2.length) {
				// A version with a pre-release part sorts before the same version without one, so
				// 1.0.0-rc1 against 1.0.0 gives -1. Two pre-release parts compare as text.
				result = (split1.length > split2.length) ? -1 : 1;
			} else if (split1.length == 2) {
				result = split1[1].compareTo(split2[1]);
			}
		}
		return Integer.signum(result);
	}

	public String getPdscFilename() {
		return vendor + "." + name + PDSC_EXTENSION;
	}

	public String getFullUrl() {
		return url + (url.endsWith("/") ? "" : "/") + getPdscFilename();
	}

	/**
	 * True when the indexed version is newer than the given one, or is not known.
	 */
	public boolean isNewerThan(String otherVersion) {
		return version.isEmpty() || (compareVersions(version, otherVersion) > 0);
	}

	public boolean isDeprecated() {
		return !deprecated.isEmpty();
	}

	/**
	 * The pdsc element, detached; the caller appends it under pindex.
	 */
	public Element addNode(Document document) {
		Element element = document.createElement("pdsc");
		element.setAttribute("url", url);
		element.setAttribute("vendor", vendor);
		element.setAttribute("name", name);
		// url, vendor and name are always written, but the version attribute is left out when it
		// is unknown, as it is for an entry built from a URL.
		if (!version.isEmpty()) {
			element.setAttribute("version", version);
		}
		return element;
	}
}
