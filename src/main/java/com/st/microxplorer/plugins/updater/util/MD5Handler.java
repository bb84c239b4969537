package com.st.microxplorer.plugins.updater.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compute a MD5 sum of a file.
 */
public class MD5Handler implements PropertyChangeListener {

  // Logger
  final static Logger LOGGER = LogManager.getLogger(MD5Handler.class.getName());

  private static final int MAX_BUFFER_SIZE = 8 * 1024; // 8KB
  /**
   * Progress travels in the old-value slot. Since an Integer never equals this String, every event
   * is actually fired.
   */
  private static final String NEVER_MIND = "NEVER_MIND";

  private byte[] byteBuffer = new byte[MAX_BUFFER_SIZE];
  private MessageDigest messageMD5 = null;

  private PropertyChangeSupport progressSignal = new PropertyChangeSupport(this);
  private File fileToComputeMD5 = null;
  private String computedMD5 = "";
  /**
   * Volatile because propertyChange may set it from another thread while computeMD5 loops.
   */
  private volatile boolean stopComputeMD5Sum = false;

  /**
   * Constructor.
   *
   * @param filePathToComputeMD5 the file name to compute MD5Sum on
   */
  public MD5Handler(String filePathToComputeMD5) {
    fileToComputeMD5 = new File(filePathToComputeMD5);
    if (fileToComputeMD5.exists()) {
      try {
        // messageMD5 stays null when the file is missing at construction, and computeMD5 then
        // fails and returns false.
        messageMD5 = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException exception) {
        LOGGER.error("MD5 Calculation is not possible.");
      }
    }
  }

  /**
   * Register progress listener
   *
   * @param progressListener progress listener
   */
  public void registerProgressListener(PropertyChangeListener progressListener) {
    if (progressListener != null) {
      progressSignal.addPropertyChangeListener(progressListener);
    }
  }

  /**
   * UnRegister progress listener
   *
   * @param progressListener progress listener
   */
  public void unRegisterProgressListener(PropertyChangeListener progressListener) {
    if (progressListener != null) {
      progressSignal.removePropertyChangeListener(progressListener);
    }
  }

  /**
   * Get the MD5 string, already computed.
   *
   * @return MD5 string, if already computed, otherwise get empty string
   */
  public String getMD5() {

    return computedMD5;
  }

  /**
   * Compute MD5 sum based on the selected file. If the computation fails or is cancelled, the MD5 sum will be an
   * empty string.
   *
   * @return true if the MD5 sum have been performed, false otherwise
   */
  public boolean computeMD5() {
    boolean retStatus = false;
    int count = 0;
    int percent = 0;
    int previousPercent = 0;
    float fileTotalReadCount = 0;
    // An empty file never reaches the division, since its first read returns -1.
    float fileTotalSize = fileToComputeMD5.length();

    computedMD5 = "";

    // initialize progress bar
    progressSignal.firePropertyChange("SetProgress", percent, NEVER_MIND);

    // compute MD5 with progress bar
    try (BufferedInputStream bufferRead = new BufferedInputStream(new FileInputStream(fileToComputeMD5))) {
      do {
        count = bufferRead.read(byteBuffer);
        if (count != -1) {
          messageMD5.update(byteBuffer, 0, count);

          // update progress
          fileTotalReadCount += count;
          // E.g. 4096 of 16384 bytes read gives 25. Events fire only when the whole percent
          // changes.
          percent = (int) ((fileTotalReadCount * 100) / fileTotalSize);
          if (percent != previousPercent) {
            progressSignal.firePropertyChange("SetProgress", percent, NEVER_MIND);
            previousPercent = percent;
          }
        }
      } while ((count != -1) && (!stopComputeMD5Sum));

      // A cancelled run leaves computedMD5 empty and returns false.
      if (!stopComputeMD5Sum) {
        convertMD5ToString();
        retStatus = true;
      }
    } catch (Exception ex) {
      LOGGER.error("Error during MD5 compute" + ex.getMessage());
      // reset MD5
      computedMD5 = "";
    }
    // Sent in every case, including failure and cancel, so listeners can close their progress
    // display.
    progressSignal.firePropertyChange("SetProgress", 100, NEVER_MIND);
    return retStatus;
  }

  /**
   * Convert MD5 digest to string as standard 32 character string.
   */
  private void convertMD5ToString() {
    StringBuilder compMD5 = new StringBuilder();

    byte[] md5ByteHashCode = messageMD5.digest();

    for (int count = 0; count < md5ByteHashCode.length; ++count) {
      // A negative byte sign-extends, e.g. -1 gives "ffffffff", so only the last two characters
      // are kept. 10 gives "a" and is padded to "0a". 16 bytes yield 32 characters.
      String hexaStr = Integer.toHexString(md5ByteHashCode[count]);
      if (hexaStr.length() == 1) {
        // prepend 0
        compMD5.append('0');
        compMD5.append(hexaStr);
      } else {
        compMD5.append(hexaStr.substring(hexaStr.length() - 2));
      }
    }
    computedMD5 = compMD5.toString();
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    switch (event.getPropertyName()) {
      case "Cancel_Action":
        LOGGER.debug("Received cancel event");
        // Never reset, so after a cancel every later computeMD5 stops after its first chunk and
        // returns false.
        stopComputeMD5Sum = true;
        break;
      default:
        LOGGER.debug("Unexpected event received");
        break;
    }
  }

}
