/*
 * Checked exception thrown when the host refuses the SSH connection, meaning SSH is disabled.
 */
package com.zalsara.hi.utils.ssh;

public class SshDisabledException extends Exception {
    private static final long serialVersionUID = -5748054046277456099L;

    public SshDisabledException(final String msg) {
        super(msg);
    }
}
