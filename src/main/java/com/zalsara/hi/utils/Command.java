package com.zalsara.hi.utils;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

/**
 * One step of a {@link Chain}. ExecutionManager hands each command the chain's results and status
 * queue before submitting it; those belong to the run and are not persisted with the chain.
 */
public abstract class Command implements Callable<CommandResult<?>>, Serializable {

   private static final long serialVersionUID = -2715350473395937314L;
   private final String id;
   private final String name;
   /**
    * Written by the thread that runs call() and read by others, hence volatile.
    */
   private volatile boolean complete;
   private transient Map<String, CommandResult<?>> results;
   private transient BlockingQueue<Message> messageQueue;

   public Command(String id) {
      // The name defaults to the id.
      this(id, id);
   }

   public Command(String id, String name) {
      this.id = id;
      this.name = name;
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public abstract CommandResult<?> execute();

   public abstract void rollBack();

   /**
    * Non-sequential commands of one class that follow each other run in parallel as one batch.
    */
   public boolean isSequential() {
      return false;
   }

   public CommandSeverity getCommandSeverity() {
      // Default MAJOR. In a chain that goes on after a failure, a MAJOR failure still rolls the
      // chain back and a MINOR one does not.
      return CommandSeverity.MAJOR;
   }

   public void setResults(Map<String, CommandResult<?>> results) {
      this.results = results;
   }

   protected Map<String, CommandResult<?>> getResults() {
      return results;
   }

   public void setMessageQueue(BlockingQueue<Message> messageQueue) {
      this.messageQueue = messageQueue;
   }

   protected BlockingQueue<Message> getMessageQueue() {
      return messageQueue;
   }

   /**
    * @return true once execute() has returned, so rollBack() undoes only commands that ran
    */
   public boolean isComplete() {
      return complete;
   }

   @Override
   public CommandResult<?> call() {
      CommandResult<?> result = execute();
      // Set once execute returns, even if the result holds an exception, so a failed command is
      // rolled back too. If execute throws, the command stays incomplete.
      complete = true;
      return result;
   }
}
