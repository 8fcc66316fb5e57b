package com.zalsara.hi.utils;

import java.io.IOException;
import java.io.Serializable;

/**
 * Implementations must be Serializable. persist may throw IOException, while cleanUp declares no
 * checked exception.
 */
public interface Persister extends Serializable {
    /**
     * Persist an operation.
     *
     * @param object - operation to be persisted.
     * @throws IOException if there is an error persisting the object
     */
    public void persist(Object object) throws IOException;

    /**
     * Clean up any persister data for the specified operation.
     *
     * @param object - operation to be cleaned up.
     */
   public void cleanUp(Object object);
}
