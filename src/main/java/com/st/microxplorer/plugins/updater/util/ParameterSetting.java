/*
 * Keeps two sets of named sections, each mapping keys to string values: one is read from and
 * written back to an ini-like text file, the other lives only in memory for the session. load
 * records the path, creates the parent directory and calls reload when the file exists; reload
 * parses the lines through addSection, getSection and addLineToSection. Setters on the file-backed
 * set raise the modification flag, so save rewrites the whole file, while session setters never
 * do. Typed getters parse the stored strings and fall back to a default. FieldCrypt stores a value
 * as a hex Blowfish key followed by the ciphertext, StringCryptAES stores an AES-GCM key, IV and
 * ciphertext joined by ':', and changePassword turns the first form into the second.
 */
package com.st.microxplorer.plugins.updater.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 *   Class is able to create a set of parameters in a ini like file.This file is accessable 
 *   with the fonction load.<br>
 *   The director contains a list of section and each section contains a list of properties.<br>
 *   This class is able to organise the section and the property within this file.<br>
 *   An example of file is shown below :
 *   <code>
 *   [Sexual Category]<br>
 *   Categorie = Homme<br>
 *   <br>
 *   [Section 1]<br>
 *   property1=xxxxx<br>
 *   property2=yyyyy<br>
 *   <br>
 *   [Section 2]<br>
 *   property1=xxxxx<br>
 *   <br>
 *   [Section 3]<br>
 *   property1=vvvvv<br>
 *   </code>
 */
public class ParameterSetting {

	/**
	 * Shared by the outer class and both inner crypt classes, which log their failures here
	 * instead of throwing.
	 */
	static final Logger log = LogManager.getLogger(ParameterSetting.class.getName());
	
	/**	Type for the permanent sections */
	private final static int filledSectionsCte	= 0;
	
	//** Type of the temporary sections */
	private final static int sessionSectionsCte	= 1;
	
	/**	List of sections which are save into the file */
	private java.util.Hashtable filledSections = new java.util.Hashtable();
	
	/**	List of sections which are not save into the file */
	private java.util.Hashtable sessionSections = new java.util.Hashtable();
	
	/** File with the parameters */
	private File parameterFile = null;
	
	/** File name with the parameters */
	private String parameterFileName = null;
	
    /** True if a change was done */
    private boolean modification = false;
    
	/** True if the file exist */
	private boolean fileExist = false;

	/**
	 * Load the parameter from the file. This action can be reused several time
	 * to reload the file. By default modification is setted to "false".
	 * @param fileName full filename to load the parameters
	 * @throws Exception is an error occure
	 */
    public void load(String fileName) throws Exception
    {
    	// Reset first so that a null name leaves no file name behind: save then returns false and
    	// isFileExist returns false, while sections already read stay in memory.
    	parameterFileName = null;
        modification = false;
        fileExist = false;
        if (fileName == null) {
        	return;
        }
        
        // For the moment parameterFile holds the parent directory so it can be created;
        // getAbsoluteFile gives even a bare name such as "prefs.ini" a parent, so a later save can
        // write there.
        parameterFile = new File(fileName).getAbsoluteFile().getParentFile();
        if ( ! parameterFile.exists() ) {
	        parameterFile.mkdirs();        
        }
        parameterFileName = fileName;
	    // Now parameterFile is reassigned to the file itself, which is what reload reads.
	    parameterFile = new File(fileName);
        // A missing file is not an error: fileExist stays false, setters can still fill sections,
        // and save creates the file.
        if (parameterFile.exists() == false)
        {
        	return;
        }
        
	    fileExist = true;
        // reload may throw on malformed content, and fileExist is already true by then.
        this.reload();
	} 
    
	/**
	 * Reload the parameter file in case of internal shift or external modification. 
	 * By default modification is setted to "false".
	 * @throws Exception is an error occure
	 */
    public void reload() throws Exception
    {
    	Hashtable section=null;    	
    	String sectionName=null;
    	String line;
    	// Start time for the debug line that reports how long parsing took.
    	long dateStart = new Date().getTime();
    	
    	// Throws if load never found the file or if it was deleted since; session sections are
    	// never touched by reloading.
    	if(fileExist == true	&& parameterFile.exists() == true)
    	{
    		// The file replaces what was read before, so keys removed from it are gone.
    		filledSections.clear();
    		try (FileInputStream fis = new FileInputStream(parameterFile);
   	                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
   	                BufferedReader  fileData = new BufferedReader(isr))
    		{
    	         while ( ( line = fileData.readLine() ) != null )
    	         {
    	        	 // Trimming lets indented headers and keys through, and a header such as "[
    	        	 // Section 1 ]" yields the name "Section 1".
    	        	 line = line.trim();
    	        	 // Before the first header every line is rejected, blank lines and ';' comment
    	        	 // lines included, because only a header is accepted here.
    	        	 if ( sectionName == null )
    	        	 {
    	        		 // No section has been found.
    	        		 if ((line.startsWith("[")) && (line.endsWith("]")))
    	        		 {
    	        			 sectionName = line.substring(1, line.length()-1).trim();
    	        			 // addSection keeps an existing map, so a header repeated later in the
    	        			 // file merges its keys into the first one, and later values replace
    	        			 // earlier ones.
    	        			 addSection(sectionName,filledSectionsCte);
    	        			 section = getSection(sectionName,filledSectionsCte);
    	        		 }
    	        		 else
    	        		 {
    	        			 fileData.close();
   	        				 throw (new Exception("Invalid format: data found outside section"));
    	        		 }
    	        			 
    	        	 }
    	        	 else
    	        	 {
    	        		 // A section has been found.
    	        		 if (line.startsWith("["))
    	        		 {
    	        			 // Any trimmed line starting with "[" is taken as a header, so it must
    	        			 // also end with "]"; it can never be a key.
    	        			 if (line.endsWith("]"))
    	        			 {
    	        				 sectionName = line.substring(1, line.length()-1).trim();
        	        			 addSection(sectionName,filledSectionsCte);
        	        			 section = getSection(sectionName,filledSectionsCte);    	        				 
    	        			 }
    	        			 else
    	        			 {
   	        				 fileData.close();
   	        				 throw (new Exception("Invalid format: no ending ] for section name"));
    	        			 }
    	        		 }
    	        		 else
    	        		 {
    	        			 // Every other line belongs to the section of the last header seen.
    	        			 addLineToSection(line, section);
    	        		 }
    	        	 }
    	         }
    		}
   	    	
    	}
    	else
    	{
    		// File does not exist.
    		throw (new Exception("File does not exist"));
    	}
    	// Not reached when parsing throws, so the time is logged only for a complete read.
    	long dateStop = new Date().getTime();
    	log.debug("Reload parameters ini : "+(dateStop-dateStart)+" ms.");
    }
    
	/**
	 * Getter if parameter file exists 
	 */
    public boolean isFileExist()
    {
    	// True after load found the file, or after a save succeeded.
    	return fileExist;
    }

	/**
	 * Save the current parameters in a file.
	 * @return true if the operation is ok, false in other case
	 */
    public boolean save()
    {
		boolean retStatus = true;
		File file;
		File baseDir;

		// Nothing changed since load or the last save, so success is reported without touching the
		// disk; session setters never raise this flag.
		if (modification == false)
		{
			return(true);			
		}

		// load was never given a name, so there is nowhere to write.
		if (this.parameterFileName == null)
		{
			return(false);
		}
		
		file = new File(this.parameterFileName);
		if (file.exists())
		{
			// The old file is deleted before it is rewritten; if deletion fails, retStatus is
			// false and nothing is written.
			retStatus = file.delete();
		}
		else
		{
	        baseDir = file.getParentFile();
	        if (baseDir != null && ! baseDir.exists() ) {
	        	// A missing parent directory is created first; a failure here also skips the
	        	// write.
	        	retStatus = baseDir.mkdirs();        
	        }
		}

		if (retStatus)
		{
			// The file is rebuilt entirely from memory in Hashtable enumeration order, so the
			// original order of sections and keys is not kept, and ';' comment lines, dropped
			// while parsing, do not come back.
			try (FileOutputStream fos = new FileOutputStream(file);
		             OutputStreamWriter osw = new OutputStreamWriter(fos,StandardCharsets.UTF_8);
		             BufferedWriter fileData = new BufferedWriter(osw)) {
				// Write the sections
				Enumeration sectionList = filledSections.keys();
				
				String line;
                boolean endList = false;
                boolean endSubList;
				// Both loops end when nextElement throws NoSuchElementException, which the inner
				// catches turn into the end flags.
				do
				{
					try
					{
						String sectionName = (String)sectionList.nextElement();
						if (sectionName != null)
						{
							// Write the section.
						    line = "[" + sectionName + "]\r\n";
						    // Lines end in CRLF, and the blank line written after each section is
						    // skipped as empty by addLineToSection on reload.
						    fileData.write(line);
							
							// Write the properties.
							Hashtable section = getSection(sectionName, filledSectionsCte);
							Enumeration keyList = section.keys();
							endSubList = false;
							do
							{
								try
								{
									String keyName = (String)keyList.nextElement();
									if (keyName != null)
									{
										String value = (String)section.get(keyName);
                                        // reload splits at the first '=', so a value holding '='
                                        // reads back whole; setProperty never stores an empty
                                        // value, which matters because reload rejects a line
                                        // ending in '='.
                                        line = keyName + "="+ value+ "\r\n";
										fileData.write(line);
									}
								} catch(NoSuchElementException t) { endSubList = true;}
								
							} while (endSubList != true);
                            //add an empty row after a section
                            fileData.write("\r\n");
						}
					} catch(NoSuchElementException t) { endList = true;}
				
				} while (endList != true);


				fileData.flush();
				fileData.close();
				// The flags are reset only after every section was written and flushed; any
				// exception leaves modification true so a later save tries again.
				modification = false;
				this.fileExist = true;
						
			} catch(NoSuchElementException e) {
			    log.error("Unexpected end of section: "+e.getMessage());
				retStatus = false;
			} catch (UnsupportedEncodingException enc_ex) {
			    log.error("Unexpected end of section: "+enc_ex.getMessage());
			    retStatus = false;
            } catch (IOException ioE) {
                log.error("IOerror : "+ioE.getMessage());
                retStatus = false;
		    } catch (Exception ex){
                log.error("Unexpected exception: "+ex.getMessage());
                retStatus = false;
		    } 		} 
		
		return(retStatus);		
    }
    
	/**
	 * Get the value of the property in the given section.
	 * @param sectionName section's name to find
	 * @param key name of the requested key
	 * @return the String associated with the given key (for the given section)
	 */
    public String getProperty(String sectionName, String key)
    { 
    	// A missing section or key gives an empty string; a stored value is never empty, because
    	// setProperty removes a key set to "" and reload rejects "key=".
    	String retValue = "";
    	Hashtable section = null;
    	
    	section = getSection(sectionName,filledSectionsCte);
    	if (section != null && section.containsKey(key) )
    	{
    		retValue = (String)section.get(key);
    	}
		return(retValue);
    }
    
    /**
	 * Get the value of the property in the given section.
	 * @param sectionName section's name to find
	 * @param key name of the requested key
	 * @return the String associated with the given key (for the given section)
	 */
    public String getSessionProperty(String sectionName, String key)
    { 
    	// Same lookup against the session sections, which are filled only through
    	// setSessionProperty.
    	String retValue = "";
    	Hashtable section = null;
    	
    	section = getSection(sectionName,sessionSectionsCte);
    	if (section != null && section.containsKey(key) )
    	{
    		retValue = (String)section.get(key);
    	}
		return(retValue);
    }
    
	/**
	 * Get the value of the property in the given section.
	 * @param sectionName section's name to find
	 * @param key name of the requested key
	 * @return the String associated with the given key (for the given section)
	 */
    public String getCryptedProperty(String sectionName, String key)
    { 
    	String retValue = "";
    	Hashtable section = null;
    	
    	section = getSection(sectionName,filledSectionsCte);
    	if (section != null && section.containsKey(key) )
    	{
    		retValue = (String)section.get(key);
    		// The stored string carries its own key, so a fresh FieldCrypt can decode it; if
    		// decoding fails, decrypt logs it and returns an empty string.
    		if (retValue.isEmpty() == false)
    		{
    			FieldCrypt fieldCrypt = new FieldCrypt();
    			retValue = fieldCrypt.decrypt((String)section.get(key));
    		}
    	}
		return(retValue);
    }
    
	/**
	 * Get the value of the property in the given section.
	 * @param sectionName section's name to find
	 * @param key name of the requested key
	 * @default a string value returned by default
	 * @return the String associated with the given key (for the given section)
	 */    
    public String getProperty(String sectionName, String key, String defaultValue)
    { 
    	// The default is returned only when the section or key is absent, never for a stored
    	// value.
    	String retValue = defaultValue;
    	Hashtable section = null;
    	
    	section = getSection(sectionName,filledSectionsCte);
    	if (section != null && section.containsKey(key) )
    	{
    		retValue = (String)section.get(key);
    	}
		return(retValue);
    }
    
	/**
	 * Get the value of the property in the given section.
	 * @param sectionName section's name to find
	 * @param key name of the requested key
	 * @default a string value returned by default
	 * @return the String associated with the given key (for the given section)
	 */    
    public String getCryptedProperty(String sectionName, String key, String defaultValue)
    { 
    	// As in the two-argument form, but the default is returned when the key is absent, and a
    	// stored value is always decrypted.
    	String retValue = defaultValue;
    	Hashtable section = null;
    	
    	section = getSection(sectionName,filledSectionsCte);
    	if (section != null && section.containsKey(key) )
    	{
    		retValue = (String)section.get(key);
    		if (retValue.isEmpty() == false)
    		{
    			FieldCrypt fieldCrypt = new FieldCrypt();
    			retValue = fieldCrypt.decrypt((String)section.get(key));
    		}
    	}
		return(retValue);
    }
    
	/**
	 * Get the value of the property in the given section.
	 * @param sectionName section's name to find
	 * @param key name of the requested key
	 * @default a string value returned by default
	 * @return the String associated with the given key (for the given section)
	 */    
    public Integer getSessionProperty(String sectionName, String key,Integer defaultValue)
    { 
    	// A value that Integer.valueOf rejects gives the default: "42" yields 42, while "4.2",
    	// "0x10" or " 42" with a space yield defaultValue.
    	Integer retValue = defaultValue;
    	String tmpValue = "";
    	Hashtable section = null;
    	
    	section = getSection(sectionName,sessionSectionsCte);
    	if (section != null && section.containsKey(key) )
    	{
    		tmpValue = (String)section.get(key);
    		try
    		{
    			retValue = Integer.valueOf(tmpValue);
    		}
    		catch (Exception ex)
    		{
        		retValue = defaultValue;
    		}
    	}
		return(retValue);
    }
    
	/**
	 * Get the value of the property in the given section.
	 * @param sectionName section's name to find
	 * @param key name of the requested key
	 * @default a string value returned by default
	 * @return the String associated with the given key (for the given section)
	 */    
    public Integer getProperty(String sectionName, String key,Integer defaultValue)
    { 
    	// Values read from the file were trimmed while parsing, but values set at run time are
    	// stored as given, so surrounding spaces there make the default come back.
    	Integer retValue = defaultValue;
    	String tmpValue = "";
    	Hashtable section = null;
    	
    	section = getSection(sectionName,filledSectionsCte);
    	if (section != null && section.containsKey(key) )
    	{
    		tmpValue = (String)section.get(key);
    		try
    		{
    			retValue = Integer.valueOf(tmpValue);
    		}
    		catch (Exception ex)
    		{
        		retValue = defaultValue;
    		}
    	}
		return(retValue);
    }
    
	/**
	 * Get the value of the property in the given section.
	 * @param sectionName section's name to find
	 * @param key name of the requested key
	 * @default a string value returned by default
	 * @return the String associated with the given key (for the given section)
	 */    
    public Long getProperty(String sectionName, String key,Long defaultValue)
    { 
    	// Wider range than the Integer form: "3000000000" parses here but gives the default in the
    	// Integer overload.
    	Long retValue = defaultValue;
    	String tmpValue = "";
    	Hashtable section = null;
    	
    	section = getSection(sectionName,filledSectionsCte);
    	if (section != null && section.containsKey(key) )
    	{
    		tmpValue = (String)section.get(key);
    		try
    		{
    			retValue = Long.valueOf(tmpValue);
    		}
    		catch (Exception ex)
    		{
        		retValue = defaultValue;
    		}
    	}
		return(retValue);
    }
    
	/**
	 * Set the value of the property for the given section.
	 * @param sectionName name of the section
	 * @param key name of the key
	 * @param value string associated with the given key (for the given section).
	 */
    public void setProperty(String sectionName, String key, String value)
    {
    	// Goes to the file-backed sections and raises the modification flag, so the value persists
    	// only after save.
    	setProperty(sectionName, key, value, filledSectionsCte);	
    }
    
	/**
	 * Set the value of the property for the given section.
	 * @param sectionName name of the section
	 * @param key name of the key
	 * @param value string associated with the given key (for the given section). 
	 */
    public void setSessionProperty(String sectionName, String key, String value)
    {
    	// Goes to the in-memory sections only: save never writes them and reload never clears
    	// them.
    	setProperty(sectionName, key, value, sessionSectionsCte);	
    }
  
	/**
	 * Set the value of the property for the given section.
	 * @param sectionName name of the section
	 * @param key name of the key
	 * @param value string associated with the given key (for the given section).
	 * @param sectionsType sections type to store the property (filled section or session section).
	 */
    private void setProperty(String sectionName, String key, String value, int sectionsType)
    {
    	Hashtable section = null;
    	
    	// Any null argument is ignored silently and the modification flag is left as it was.
    	if (sectionName == null || key == null || value == null)
    	{
    		return;
    	}
    	
    	// The section is created on first write, so callers never need to add it first.
    	section = getSection(sectionName,sectionsType);
    	if (section == null)
    	{
    		addSection(sectionName,sectionsType);
    		section = getSection(sectionName,sectionsType);
    	}
    	// An empty value deletes the key instead; the section remains even when left empty, and
    	// save still writes its header.
    	if (! value.isEmpty() )
    	{
    	    // Set the property.
    		section.put(key, value);
    	}
    	else
    	{
    		if (section.containsKey(key))
    		{
    			section.remove(key);
    		}
    	}
    	// Raised whenever a file-backed section is touched, even if the value did not change or
    	// the key to remove was absent, so the next save rewrites the file.
    	if (sectionsType == filledSectionsCte)
    	{
		    modification = true;
    	}
    }
    
	/**
	 * Set the value of the property for the given section.
	 * @param sectionName name of the section
	 * @param key name of the key
	 * @param value string associated with the given key (for the given section). 
	 */
    public void setCryptedProperty(String sectionName, String key, String value)
    {
    	FieldCrypt fieldCrypt = new FieldCrypt();
    	// FieldCrypt draws a new random key on every call, so the same value encrypts to a
    	// different string each time; getCryptedProperty reads it back.
    	setProperty(sectionName, key, fieldCrypt.crypt(value), filledSectionsCte);	
    }

    /**
     * Read a line and extract information to put in the appropriate section. 
     * An exception occured is not possible to add data into section.
     * @param line The formated String to extract data. Expected formar is key=value
     * @param section The hash table section to add the information.
     * @throw Exception If an error occured (wrong format, or bad use).
     */
	private void addLineToSection(String line, Hashtable section) throws Exception
	{
		// Variables definition.
		String key, value;
        int separatorIndex;
		
		if ( line == null)
		{
			return;
		}
		// Only a line seen before any header would have no section, and reload already rejects
		// those.
		if (section == null)
		{
			throw (new Exception("No section found to add data"));
		}
		line = line.trim();
		// Comment lines are skipped and not kept anywhere, so save drops them.
		if ( line.startsWith(";") )
		{
			// This is a comment line
			return;
		}
		if ( line.length() == 0 )
		{
			// This is an empty line
			return;
		}
		// The key ends at the first "=", so a value may itself hold "=".
		separatorIndex = line.indexOf('=');
		// Rejects a line with no '=', an empty key or an empty value: "=x" gives index 0 and "k="
		// gives 1, which is length-1, while "a = b=c" gives 2, key "a" and value "b=c".
		if (separatorIndex <= 0 || separatorIndex == line.length() - 1)
		{
			throw (new Exception("Invalid format of data: " + line));
		}
		key   = line.substring(0, separatorIndex).trim();
		// The key must not contain whitespace.
		for (int index=0;index<key.length();index++)
		{
			// "my key = 1" is rejected; spaces around the key were already removed by trim.
			if (Character.isWhitespace(key.charAt(index))==true)
			{
				throw (new Exception("Invalid format of data: " + line));
			}
		}
		
		value = line.substring(separatorIndex + 1).trim();
		// A key repeated in the same section overwrites the earlier value.
		section.put(key,value);
	}
	

	/**
	 * Add a section in the list of section of the required type. If a section already exist 
	 * with the same name, nothing is done. 
	 * @param sectionName name of the section to add
	 * @param sectionType type to add the section (filled or session section)
	 */
	private void addSection(String sectionName, int sectionType)
	{
		Hashtable section;
		
		if (sectionName == null)
		{
			return;
		}
		
		// An existing section is kept as is, so its keys survive a repeated add.
		section = getSection(sectionName,sectionType);
		if (section == null)
		{
			section = new Hashtable();
			// A type that matches neither constant adds nothing.
			switch (sectionType)
			{
				case filledSectionsCte:
					filledSections.put(sectionName, section);
					break;
				case sessionSectionsCte:
					sessionSections.put(sectionName, section);
					break;
			}
		}		
	}
	
	/**
	 *  Getter for a section in the list of section of the required type.
	 *  @remark return null if no section was found
	 */
	private Hashtable getSection (String sectionName, int sectionType)
    {
    	Hashtable hash = null;
    	    	
    	// A type that matches neither constant returns null, as does an unknown section name.
    	switch (sectionType)
    	{
    		case filledSectionsCte:
	    		hash = (Hashtable)filledSections.get(sectionName);
	    		break;
    		case sessionSectionsCte:	    	
	    		hash = (Hashtable)sessionSections.get(sectionName);
		    	break;
    	}
		return(hash);
    }
    

	/**
	 * Class to crypt a text and decrypt a text.<br>
	 * The crypted String contains the main key value use for the algorithm.<br>
	 * The key is number of bits in an hexadecimal string with 2 bytes followed by the value of the key.
	 * [02345ABCDEFF] => The second value behing first byte is the key in hexadecimal.<br>
	 * The crypted text must contain the key for decrypting it;
	 */
	private class FieldCrypt
	{
		/**	Key size */
		private static final int KEY_SIZE = 64;
		
		/** Secret Key which use to encrypt the text */
		private Key secretKey	=	null;
		
		/**
		 * Generate a random key, use to encrypt the text.
		 */
		private void generateKey(int iKeySize)
		{
			try {
				KeyGenerator keyGen = KeyGenerator.getInstance("Blowfish");
				keyGen.init(iKeySize);
				// The key is kept in the field for crypt to use; on failure the field stays null,
				// cipher.init then fails, and crypt logs it.
				secretKey = keyGen.generateKey();
				} catch (Exception e) {
					log.error(e.getMessage());
				}
		}
		
		/**
		 * Crypt a text String use a generate Key and the Blowfish algorithm
		 * @param textToCrypt text to be crypted in String format 
		 * @return the crypted text in String format, contains the key and the useful information (crypted text)
		 */
		private String crypt (String textToCrypt)
		{
			byte[] plainText;
			String retValue = "";
			
			// getBytes uses the platform default charset, and decrypt builds the result with the
			// same default.
			plainText = textToCrypt.getBytes();
			
			// A fresh 64-bit (8-byte) key is drawn for every encryption.
			generateKey(KEY_SIZE);
			try{
				Cipher cipher = Cipher.getInstance("Blowfish");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				// The result is two length-prefixed hex blocks: the key as "08" followed by 16 hex
				// digits, then the ciphertext block.
				retValue = byteToString(secretKey.getEncoded());
				retValue += byteToString(cipher.doFinal(plainText));
				} catch (Exception ex){
				log.error(ex);
			}
			return(retValue);
		}
		
		/**
		 * Convert an array of byte in String format to show the byte value [1F2B2535]
		 * @param byteTab bytes to translate in String
		 * @return the string value associated
		 */
		private String byteToString(byte[] byteTab)
		{
			String retValue = "";
			String hexa;
			
			// An empty array gives an empty string, without even a length prefix.
			if ( byteTab.length == 0)
			{
				return(retValue);
			}
			
			// Present on just one byte the number of byte because after there are the byte value [12020A] =>'12' two are 0202.
			hexa = Integer.toHexString(byteTab.length);
			// The count is written as two hex digits: 8 becomes "08" and 26 becomes "1a".
			if (hexa.length() == 1)
			{
				retValue += "0"+ hexa;
			}
			else
			{
				retValue += hexa.substring(hexa.length()-2);
			}
			
			for (int index=0;index<byteTab.length;index++)
			{
				// toHexString sign-extends a negative byte, so (byte)0xF0 gives "fffffff0" and its
				// last two digits "f0" are kept, while 0x05 gives "5", which is padded to "05".
				hexa = Integer.toHexString(byteTab[index]);
				if (hexa.length() == 1)
				{
					retValue += "0"+ hexa;
				}
				else
				{
					retValue += hexa.substring(hexa.length()-2);
				}
			}
			return(retValue);
		}
		
		/**
		 * Decrypt a text String. The String is encrypted with the Blowfish algorithm.
		 * @param ciphertext text to be uncrypted in String format
		 * @return uncrypted text
		 */
		private String decrypt (String ciphertext)
		{
			byte[] key;
			String retValue = "";
			byte[] cipherText;
			
			// Empty input gives an empty result without any parsing.
			if (ciphertext.isEmpty() )
			{
				return(retValue);
			}
			
			// stringToBytes reads only the first length-prefixed block, which is the key; null
			// means the prefix was zero, invalid or longer than the string.
			key = stringToBytes(ciphertext);
			if (key == null)
			{
				// An error occured
				return(retValue);
			}
		    // With an 8-byte key, the prefix and key take 2+16 = 18 characters, which is (8+1)*2,
		    // so the substring starts at the ciphertext's own length prefix.
		    secretKey = new SecretKeySpec(key, "Blowfish");
		    // Data in the String is 2*byte => 2* (key.length +1)
		    cipherText = stringToBytes(ciphertext.substring((key.length+1)*2));
		    try{
			    Cipher cipher = Cipher.getInstance("Blowfish");
			    cipher.init(Cipher.DECRYPT_MODE, secretKey);
			    // Any cipher failure is logged and leaves the result empty.
			    retValue = new String(cipher.doFinal(cipherText));
		    } catch (Exception ex){
		    	log.error(ex);
		    }
			
		    return(retValue);
		}
		
		/**
		 * Convert a hexadecimal string to an array of bytes
		 * @param str string to translate in bytes array
		 * @return an array of bytes
		 */
		private byte[] stringToBytes (String str)
		{
			byte[] byteTab = null;
			int index = 0;
			String strByte ; 
			int counter = 0;
			int length;

			if (str.isEmpty())
			{
				return(byteTab);
			}
			// The first two characters give the count of bytes that follow, read as a "0x" hex
			// literal.
			strByte = "0x" + str.substring(index,index+2);
			length = decodeString(strByte);
			// A count of zero, or an invalid prefix that decodeString maps to zero, returns null.
			if ( length != 0)
			{
				// The string must be longer than twice the count, otherwise null is returned.
				if ((length*2) >= str.length())
				{
					return(byteTab);
				}
				byteTab = new byte[length];
				// Each pass reads the next two characters; characters beyond the block are
				// ignored, which lets decrypt pass the whole combined string.
				while (counter < length)
				{
					index+=2;
	                strByte = "0x" + str.substring (index, index+2);
	                // byteValue wraps values above 0x7F, so "0xf0" gives 240 and then -16, which
	                // undoes byteToString.
	                byteTab[counter++] = (decodeString(strByte)).byteValue();	                
				}
			}
			return(byteTab);
		}
		
		/**
		 * Decode String format in Integer
		 * @param str string to translate
		 * @return the Integer value of a string
		 */
		private Integer decodeString(String str)
		{
			Integer retValue = 0;
			try{
				// Integer.decode accepts the "0x" prefix added by stringToBytes; input that is not
				// hex becomes 0 instead of an exception.
				retValue = Integer.decode(str);
				} catch(NumberFormatException ex) {
				retValue = 0;
			}			
			return(retValue);
			
		}
    }

    /**
     * Function to change password protection format
     * 
     * @param oldPassword the old password
     * 
     * @return the new formatted password
     */
    @SuppressWarnings("restriction")
    public String changePassword(String oldPassword)   {
    	// Decryption of the old password
    	FieldCrypt fieldCrypt = new FieldCrypt();
    	// Input that is empty or can't be parsed decrypts to ""; even then the AES step returns a
    	// non-empty string, because GCM still adds its 16-byte tag.
    	String dpm = fieldCrypt.decrypt(oldPassword);
    	
    	StringCryptAES aesCrypt = new StringCryptAES();
    	// A fresh AES key and IV are drawn, so the result is in the key:IV:text format that
    	// StringCryptAES.decrypt reads.
    	dpm = aesCrypt.crypt(dpm);

    	return dpm;
    }
    
	/**
	 * Class to crypt a text and decrypt a text with AES in GCM mode.<br>
	 * The crypted String contains the key, the IV and the crypted text, each encoded
	 * in URL safe Base64 without padding and separated by ':'.<br>
	 * The crypted text must contain the key for decrypting it;
	 */
	private class StringCryptAES
	{
		/**	Key size */
		private static final int KEY_SIZE = 128;
		/** IV length for GCM mode, typically 12 bytes */
	    private static final int GCM_IV_LENGTH = 12;
	    /** Tag length for GCM mode, typically 16 bytes */
	    private static final int GCM_TAG_LENGTH = 16;
	    
		
		/** Secret Key which use to encrypt the text */
		private Key secretKey	=	null;
		
		public StringCryptAES()
		{
		}
		
		/**
		 * Generate a random key, use to encrypt the text.
		 */
		private void generateKey(int iKeySize)
		{
			try {
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				keyGen.init(iKeySize);
				secretKey = keyGen.generateKey();
				} catch (Exception e) {
					log.error(e.getMessage());
				}
		}
		
		/**
		 * Crypt a text String use a generate Key and the AES GCM algorithm
		 * @param textToCrypt text to be crypted in String format 
		 * @return the crypted text in String format, contains the key, the IV and the useful information (crypted text)
		 */
		 public String crypt(String textToCrypt) 
		{
			String retValue = "";

			// A new 128-bit key is drawn for every call and kept in the field only for this
			// encryption.
			generateKey(KEY_SIZE);
			try{
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

				// Generate a random IV
	            byte[] iv = new byte[GCM_IV_LENGTH];
	            SecureRandom secureRandom = new SecureRandom();
	            // 12 random bytes for each encryption, so the same key and IV pair never repeats
	            // across calls.
	            secureRandom.nextBytes(iv);

	            // Create GCMParameterSpec with IV and tag length
	            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);

	            // The tag length is given in bits: 16 bytes times 8 gives 128.
	            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);

	            // The output holds the UTF-8 bytes of the text plus the 16-byte tag that GCM
	            // appends.
	            byte[] encryptedBytes = cipher.doFinal(textToCrypt.getBytes("UTF-8"));

	            // Encode the key, IV, and encrypted text in Base64
	            byte[] keyBytes = secretKey.getEncoded();

	            // The URL-safe alphabet uses '-' and '_' and never ':', so the separator can't
	            // occur inside a part; a 16-byte key encodes to 22 characters and a 12-byte IV to
	            // 16.
	            String encodedKey = Base64.getUrlEncoder().withoutPadding().encodeToString(keyBytes);
	            String encodedIV = Base64.getUrlEncoder().withoutPadding().encodeToString(iv);
	            String encodedText = Base64.getUrlEncoder().withoutPadding().encodeToString(encryptedBytes);
	            
	            // Combine key, IV, and encrypted text into one string
	            retValue = encodedKey + ":" + encodedIV + ":" + encodedText;
	 
			} catch (UnsupportedEncodingException
					| InvalidAlgorithmParameterException
					| InvalidKeyException
					| NoSuchAlgorithmException
					| BadPaddingException
					| IllegalBlockSizeException
					| NoSuchPaddingException ex){

				// On failure the error is logged and an empty string is returned.
				log.error(ex);
			}
		    
			return retValue;
		}
		
		   /**
		    * Decrypts a text String encrypted with AES GCM mode.
		    * @param ciphertext text to be decrypted in String format (Base64, with ':' separators)
		    * @return decrypted text in String format
		    */
		  public String decrypt(String ciphertext) 
		  {
		        String retValue = "";
		        
		        if (ciphertext.isEmpty()) {
		            return retValue;
		        }

		        // Exactly three parts are required; the third is never empty, because the
		        // ciphertext always carries its tag.
		        String[] parts = ciphertext.split(":");
		        if (parts.length != 3) {
		            log.error("Invalid encrypted string format");
		            return retValue;
		        }
		        try {
		            byte[] key = Base64.getUrlDecoder().decode(parts[0]);
		            byte[] iv = Base64.getUrlDecoder().decode(parts[1]);
		            byte[] encryptedBytes = Base64.getUrlDecoder().decode(parts[2]);

		            SecretKey secretK = new SecretKeySpec(key, "AES");

		            // Use the same IV for decryption
		            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);
		            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		            cipher.init(Cipher.DECRYPT_MODE, secretK, gcmSpec);

		            // doFinal checks the tag, so a wrong key, IV or altered text throws
		            // AEADBadTagException, a BadPaddingException; it is logged and "" is returned.
		            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
		            retValue = new String(decryptedBytes, "UTF-8");
		        } catch (UnsupportedEncodingException
		                 | java.security.InvalidAlgorithmParameterException
		                 | java.security.InvalidKeyException
		                 | NoSuchAlgorithmException
		                 | javax.crypto.BadPaddingException
		                 | javax.crypto.IllegalBlockSizeException
		                 | NoSuchPaddingException ex) {
		            log.error(ex);
		        }
		        return retValue;
		    }
	}
}
