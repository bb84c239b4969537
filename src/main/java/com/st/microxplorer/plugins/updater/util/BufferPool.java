package com.st.microxplorer.plugins.updater.util;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This class implements a simple pool for buffers used during the file extraction
 */
public final class BufferPool {
  static final Logger LOGGER = LogManager.getLogger(BufferPool.class.getName());
  
  /**
   * {@value} Maximum Buffer Size.
   * Cannot be greater than {@code Integer.MAX_VALUE} bytes.
   */
  private static final int MAX_BUFFER_SIZE = 512*1024; /* 512k */
  /** Number of Buffers */
  @SuppressWarnings("java:S109")
  private static final int NB_BUFFERS = 3; /* 3 buffers */

  /** Buffer Pool Instance */
  private static BufferPool bufferPool = null;
  /** Buffer Pool */
  private Vector<byte[]> poolOfBuffer;
  
  /** Constructor */
  private BufferPool() {
    // The initial capacity matches the NB_BUFFERS cap.
    poolOfBuffer = new Vector<>(NB_BUFFERS);
  }
  
  /**
   * Returns a new or already initialized <code>BufferPool</code> class instance.
   * 
   * @return previously initialized <code>BufferPool</code> instance
   */
  public static synchronized BufferPool getBufferPool() {
    // Create the BufferPool instance on first use
    if (bufferPool == null) {
      // Created lazily under the class lock, so all callers share one pool.
      bufferPool =  new BufferPool();
    }
    return bufferPool;
  }
  
  /**
   * Returns a new or already initialized buffer.
   * 
   * @return recycled previously allocated buffer
   */
  public synchronized byte[] mallocBuffer() {
    // Every buffer is MAX_BUFFER_SIZE, 524288 bytes. Recycled buffers are reused last-in first-out
    // and keep whatever data they held before.
    byte[] allocatedBuffer;

    // Check if we have a Buffer free in the Pool
    if ( poolOfBuffer.isEmpty() ) {
    	// Create a new buffer
      allocatedBuffer = new byte [ MAX_BUFFER_SIZE ];
      LOGGER.trace("Allocate new buffer");
    } else {
      // get last buffer
      allocatedBuffer = poolOfBuffer.lastElement();
      
      // delete the last element vector
      poolOfBuffer.removeElementAt ( poolOfBuffer.size() - 1 );
    }
    return allocatedBuffer;
  }
  
 
  /**
   * Free a buffer. Put temporary buffer back to the pool.
   * 
   * @param bufferToDeAllocate Buffer
   */
  public synchronized void freeBuffer ( byte[] bufferToDeAllocate ) {    
    if ( bufferToDeAllocate != null ) {
      // At most NB_BUFFERS buffers are kept, so the pool retains up to 3 × 512 KiB = 1.5 MiB.
      // Extra buffers are left to the garbage collector, and null is ignored.
      if ( poolOfBuffer.size() < NB_BUFFERS ){
        // return this buffer
        poolOfBuffer.addElement ( bufferToDeAllocate );       
        
      }else{ /* Don't add it back to the pool */ }
      
    }else{ /* Nothing to do */ }
  }

}
