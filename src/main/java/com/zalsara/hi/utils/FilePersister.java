/*
 * Writes an object with Java serialization to a file whose name is fixed at construction, and
 * deletes that file on clean-up. persist writes through a buffered stream wrapped in an
 * ObjectOutputStream, and closing that outermost stream flushes and closes the whole chain.
 */
package com.zalsara.hi.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

public class FilePersister implements Persister {
  private static final long serialVersionUID = -4060646372846794344L;
  private static final Logger logger = Logger.getLogger(FilePersister.class);


  private final String fileName;
  
  public FilePersister(String fileName) {
    this.fileName = fileName;
  }
  
  @Override
  @SuppressWarnings(value="OS_OPEN_STREAM", justification="If multiple streams are chained together, then closing the one which was the last to be constructed, and is thus at the highest level of abstraction, will automatically close all the underlying streams. So one only has to call close on one stream in order to close (and flush, if applicable) an entire series of related streams.")
  public void persist(Object objectToPersist) throws IOException {
    
    // Opening creates the file or truncates an existing one, so each call replaces the previous
    // contents rather than appending.
    OutputStream file = new FileOutputStream(fileName);
    OutputStream buffer = new BufferedOutputStream( file );
    ObjectOutput output = new ObjectOutputStream( buffer );
    try{
      // The object and everything it references must be Serializable, or writeObject throws
      // NotSerializableException; the finally block still closes the chain.
      output.writeObject(objectToPersist);
    }
    finally{
      output.close();
    }
  }
  
  
  @Override
  @SuppressWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "The file needs to be deleted immediately and we don't care if it failed to be removed.")
  public void cleanUp(Object object) {
    logger.trace("Removing persistence file named {0}", fileName);
    // The object argument is ignored. delete returns false instead of throwing when the file is
    // missing or can't be removed, so clean-up never fails.
    new File(fileName).delete();
    
  }

}
