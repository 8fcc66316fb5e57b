/*
 * Checked exception thrown when an SSH connection attempt reports an authentication cancel.
 */
package com.zalsara.hi.utils.ssh;

public class SshAuthException extends Exception {
    private static final long serialVersionUID = -3782101465946301414L;

    public SshAuthException(String msg) {
        super(msg);
    }
}
