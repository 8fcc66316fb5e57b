package com.zalsara.hi.utils;

/**
 * <i>MINOR</i> command failure causes whatever was done by the command to be 
 * ignored, but has no effect on correct functioning of the rest of the chain. 
 * For example, a command to set a host friendly name and default volume
 * protocol is optional and a blank field will default to its machine name.
 * 
 * <i>MAJOR</i> command failure causes whatever was done by the command to be 
 * ignored, but the chain should continue.  For example, a command to set 
 * the DNS servers during initialization is not required to join a domain.
 * 
 * <i>WARNING</i> command failure causes whatever was done by the command to 
 * be useless causing other commands in the chain to not continue. For 
 * example, we need to join a domain, but no credentials were specified.
 * 
 * <i>INFO</i> command failure is a specialized severity. Sometimes we want
 * to make sure some property is verified or set, and not necessarily do
 * an action. The command fails because the property is already set etc., 
 * and so it is an informational failure. All commands that verify a single
 * property being set in the system should use this.
 */
public enum CommandSeverity {

   /**
    * Each constant's value is its own name, so getValue() returns the same text as name(). The
    * executor treats only MAJOR specially: when the chain does not stop on failure, a MAJOR
    * failure still triggers rollback once every command has run.
    */
   INFO("INFO"),
   MAJOR("MAJOR"),
   WARNING("WARNING"),
   MINOR("MINOR");
   
   private String value;
   
   private CommandSeverity(String value) {
      this.value = value;
   }

   /**
    * Retrieves the value 
    * 
    * @return the value 
    */
   public String getValue() {
      return value;
   }
   
}
