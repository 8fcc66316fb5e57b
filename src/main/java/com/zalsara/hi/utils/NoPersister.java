/*
 * Implements Persister so that persist and cleanUp both do nothing and no operation data is
 * stored.
 */
package com.zalsara.hi.utils;

public class NoPersister implements Persister {

    private static final long serialVersionUID = 1172354903965459943L;

    @Override
    public void persist(Object object) {
        // no-op
    }

    @Override
    public void cleanUp(Object object) {
        // no-op
    }

}
