/*
 * Holds one vendor index entry, either read from a pidx element or built from a .pidx URL, and
 * turns it back into a full URL or into an element for createFile.
 */
package com.st.microxplorer.plugins.updater.xml.indexes.vindexes;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One vendor index entry of a CMSIS index (a pidx element of vindex):
 * {@code <pidx vendor="V" url="http://host/path/"/>}. The vendor index file itself is url +
 * "V.pidx"; a url that already names a .pidx file is taken as it is.
 */
public class Pidx {

	private static final String PIDX_EXTENSION = ".pidx";

	private String vendor;
	private String url;

	public Pidx(Element element) {
		vendor = element.getAttribute("vendor");
		url = element.getAttribute("url");
	}

	/**
	 * Entry for the full URL of a vendor index, e.g. "http://host/path/V.pidx" gives url
	 * "http://host/path/" and vendor "V".
	 */
	public Pidx(String fullUrl) {
		// Precondition: fullUrl ends with .pidx, as isValidPidxUrl checks, because the extension
		// is removed by length. Everything after the last slash, minus the extension, becomes the
		// vendor.
		int index = fullUrl.lastIndexOf('/') + 1;
		url = fullUrl.substring(0, index);
		vendor = fullUrl.substring(index, fullUrl.length() - PIDX_EXTENSION.length());
	}

	/**
	 * An http or https URL whose path ends with ".pidx".
	 */
	public static boolean isValidPidxUrl(String url) {
		String lowerUrl = url.toLowerCase(Locale.ROOT);
		return (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) && lowerUrl.endsWith(PIDX_EXTENSION);
	}

	public String getFullUrl() {
		String fullUrl = url;
		if (!url.toLowerCase(Locale.ROOT).endsWith(PIDX_EXTENSION)) {
			fullUrl = url + (url.endsWith("/") ? "" : "/") + vendor + PIDX_EXTENSION;
		}
		return fullUrl;
	}

	/**
	 * The pidx element, detached; the caller appends it under vindex.
	 */
	public Element addNode(Document document) {
		Element element = document.createElement("pidx");
		element.setAttribute("vendor", vendor);
		element.setAttribute("url", url);
		return element;
	}
}
