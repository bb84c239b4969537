/*
 * Holds one release variant for an operating system as four strings (type, MD5, size, file name)
 * and computes once, at construction, whether it is usable. It can be built from raw values or
 * from an OS entry read from XML.
 */
package com.st.microxplorer.plugins.updater.xml;

public class OsSpecific {

	private String osType = "";
	private String osMd5 = "";
	private String osSize = "";
	private String osFilename = "";

	/**
	 * Computed only by the constructors; the setters change fields without recomputing it.
	 */
	private boolean compliant = true;
	
	public OsSpecific(String type, String md5, String size, String filename) {
		this.setOsType(type);
		this.setOsMd5(md5);
		this.setOsSize(size);
		this.setOsFilename(filename);
		checkCompliant();
	}
	
	/**
	 * With isPack false only the type is copied, so MD5, size and file name stay "" and
	 * checkCompliant always marks the result non-compliant.
	 */
	public OsSpecific(OS os, boolean isPack) {
		this.setOsType(os.getType());
		
		if (isPack) {
			this.setOsMd5(os.getReleaseMD5());
			this.setOsSize(os.getReleaseSize());
			this.setOsFilename(os.getReleaseName());
		}
		checkCompliant();
	}
	
	/**
	 * Compliant if type is valid and size or md5 or filename are valid 
	 */
	private void checkCompliant() {
		
		// Reset first so the result depends only on the current fields. For example, type "win"
		// with only a file name set is compliant, and type "" is not compliant whatever else is
		// set.
		this.compliant = true;
		
		if(this.getOsType().isEmpty()) {
			this.compliant = false;
		} else if (this.getOsMd5().isEmpty() && this.getOsSize().isEmpty() && this.getOsFilename().isEmpty()) {
			this.compliant = false;
		}
	}
	
	// **************************************************************
	// Accessory functions
	// **************************************************************
	public void setOsType(String type) {
		this.osType = type;
	}
	
	public String getOsType() {
		return osType;
	}

	public void setOsMd5(String md5) {
		this.osMd5 = md5;
	}
	
	public String getOsMd5() {
		return osMd5;
	}
	
	public void setOsSize(String size) {
		this.osSize = size;
	}
	
	public String getOsSize() {
		return osSize;
	}
	
	public void setOsFilename(String filename) {
		this.osFilename = filename;
	}
	
	public String getOsFilename() {
		return osFilename;
	}
	
	public boolean isCompliant() {
		return compliant;
	}
}
