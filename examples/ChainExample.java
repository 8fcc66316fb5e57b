/*
 * Builds a chain of a Commit and one Square per argument and runs it through ExecutionManager's
 * asynchronous path. It prints each status message from the returned queue until one carries the
 * chain's own id with state SUCCESS, ERROR or CANCELED. Only then does it read each square back
 * from getResults, under "square-" plus the argument text.
 */
import com.zalsara.hi.utils.Chain;
import com.zalsara.hi.utils.Command;
import com.zalsara.hi.utils.CommandResult;
import com.zalsara.hi.utils.Commit;
import com.zalsara.hi.utils.ExecutionManager;
import com.zalsara.hi.utils.Message;
import com.zalsara.hi.utils.OperationState;

import java.util.concurrent.BlockingQueue;

/**
 * Runs a chain of a Commit and one Square command per number given, printing the status messages
 * and then each command's result.
 */
public class ChainExample {

   static class Square extends Command {
      private static final long serialVersionUID = 1L;
      private final int number;

      Square(int number) {
         // The id is also the key in the results map, so main has to build the same string from
         // the raw argument to find it.
         super("square-" + number, "Square " + number);
         this.number = number;
      }

      @Override
      public CommandResult<Integer> execute() {
         // The product is int arithmetic: 7 gives 49, and any number above 46340 in magnitude
         // wraps past Integer.MAX_VALUE.
         return new CommandResult<Integer>(this, number * number);
      }

      @Override
      public void rollBack() {}
   }

   public static void main(String[] args) throws InterruptedException {
      Chain chain = new Chain("squares");
      chain.addCommand(new Commit());
      for (String arg : args) {
         chain.addCommand(new Square(Integer.parseInt(arg)));
      }
      ExecutionManager manager = new ExecutionManager(chain);
      BlockingQueue<Message> status = manager.executeAsyncTask();
      while (true) {
         // take blocks until the next message. Messages about single commands never match the
         // chain id, so they are printed and the loop goes on.
         Message message = status.take();
         System.out.println(message.getMessageString() + " " + message.getStatus());
         if (message.getMessageString().equals(chain.getId()) && (message.getStatus() == OperationState.SUCCESS
               || message.getStatus() == OperationState.ERROR || message.getStatus() == OperationState.CANCELED)) {
            break;
         }
      }
      for (String arg : args) {
         CommandResult<?> result = manager.getResults().get("square-" + arg);
         System.out.println(result.getCommand().getName() + " = " + result.getResult());
      }
   }
}
