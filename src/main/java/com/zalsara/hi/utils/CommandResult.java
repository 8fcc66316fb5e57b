package com.zalsara.hi.utils;

import java.io.Serializable;

/**
 * Data type for passing command execution results back to the ExecutionManager. All of the data is final
 * and must be loaded at creation.
 * 
 * @param <T> the type of the result
 */
public class CommandResult<T> implements Serializable {
   
   private static final long serialVersionUID = 1029247111657659002L;
   private final Command command;
   private final String id;
   private final Exception exception;
   private final T result;
   
   public CommandResult(Command cmd) {
      // Delegates with a null exception, so getException() returns null and getResult() returns
      // null for this result.
      this(cmd, (Exception) null);
   }
   
   /**
    * The id is copied from the command at creation, so it stays fixed even if the command's id
    * changes later. A null command is rejected before any field is set.
    */
   public CommandResult(Command cmd, Exception e) {
      if (cmd == null) {
         throw new NullPointerException("CommandResult must be created with a valid Command.");
      }
      this.command = cmd;
      this.id = cmd.getId();
      this.exception = e;
      this.result = null;
   }
   
   /**
    * A result built here always has a null exception. Callers detect failure only through
    * getException(), so a failure must use the other constructor.
    */
   public CommandResult(Command cmd, T result) {
      if (cmd == null) {
         throw new NullPointerException("CommandResult must be created with a valid Command.");
      }
      this.command = cmd;
      this.id = cmd.getId();
      this.exception = null;
      this.result = result;
   }

   public Command getCommand() {
      return command;
   }

   public String getId() {
      return id;
   }

   public Exception getException() {
      return exception;
   }

   public T getResult() {
      return result;
   }
}
