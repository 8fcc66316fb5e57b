package com.zalsara.hi.utils;

/**
 * <p>The Commit is used internally and an instance of it should never need
 * to be added directly to a command chain.</p>
 * 
 * <p>The first command in a chain should always be a Commit.  If the Command
 * doesn't have a rollBack operation then that command must add a Commit to
 * the Command collection upon completion.  In this way potentially destructive
 * commands are always the last command being executed and there is no need to
 * try to undo anything.</p>
 *  
 */
public final class Commit extends Command {
   
   private static final long serialVersionUID = -5980438394751143833L;
   public static final String COMMIT = "commit";

   /**
    * The fixed id "commit" means every Commit in a chain shares one key in the results map, so
    * each later Commit replaces the earlier entry.
    */
   public Commit() {
      super(COMMIT, "Commit");
   }
   
   @Override
   public CommandResult<Void> execute() {
      // Completes at once with no result and no exception, so it always counts as a success.
      return new CommandResult<Void>(this);
   }

   @Override
   public void rollBack() {}

   /**
    * Being sequential forces everything submitted before it to finish first. That makes it a
    * barrier, and rollback stops when it reaches one.
    */
   @Override
   public boolean isSequential() {
      return true;
   }
}
