package com.zalsara.hi.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * TransactionRollbackManager allows you manage complex sequences of operations
 * that modify multiple resources and are very likely to fail out in the middle.
 * If an operation fails, you'd most likely want to restore the resources to the
 * state they were initially in. This class provides a convenience mechanism to
 * roll back transactions and return resources to their original state. Typical
 * usage would look like:
 *
 * <code>
 *
 * TransactionRollbackManager rb = new TransactionRollbackManager();
 * try {
 *     rb.execute("modify the state of A", () -> { return modifyA(); }, (AState)
 *     -> { undoModifiyA(AState); });
 *     rb.execute("modify the state of B, which depends on the state of A", () ->
 *     { return modifyB(); }, (BState) -> { undoBodifiyB(BState); });
 *     rb.execute((void) () -> { Stuff that can't be rolled back; });
 * }
 * catch(Throwable t){
 *     logger.error("Internal Error.");
 * }
 *
 * </code>
 *
 * In the above example, if any of the steps fail all operations that were
 * successful prior to the failure will be rolled back. Note, we are able to
 * pass the state of one resource into the rollback of a subsequent transaction.
 *
 */
public class TransactionRollbackManager {
    private static final Logger logger = Logger.getLogger(TransactionRollbackManager.class);
    /**
     * Kept in registration order. Nothing here removes entries, so each call to initiateRollback
     * runs every registered procedure again.
     */
    private final List<Runnable> rollbackProcedures = new ArrayList<>();

    /**
     * Execute a forward procedure and set up an undo procedure to be called in
     * case the transaction fails. The undoProcedure is called with the value
     * returned by the forward procedure.
     * 
     * @param procedureName
     *            A string identifying the procedure. This will be written to
     *            the log file with appropriate context if the rollback needs to
     *            be invoked.
     * @param forwardProcedure
     *            A procedure that takes no argument and returns a value.
     * @param rollbackProcedure
     *            A procedure that takes one argument and will be used to undo
     *            this forward procedure. This will be invoked with the value
     *            returned by the forward procedure.
     * @return the value returned by the forward procedure
     */
    public <T> T execute(String procedureName, Supplier<T> forwardProcedure, Consumer<T> rollbackProcedure) {
        try {
            // The undo step is registered only after the forward step returns. A forward step that
            // throws is not undone itself; only the steps before it are.
            T retObj = forwardProcedure.get();
            // A null rollbackProcedure registers nothing, and that step is left as is on rollback.
            if (rollbackProcedure != null) {
                // The closure captures the forward result, so the undo step receives exactly what
                // its forward step returned.
                rollbackProcedures.add(() -> {
                    logger.info("Rollback : " + procedureName);
                    rollbackProcedure.accept(retObj);
                });
            }
            return retObj;
        } catch (Throwable t) {
            // Rollback runs before the original throwable is rethrown. Failures inside rollback
            // are only logged, so the caller still sees the first failure. Rethrowing Throwable
            // compiles because the try body throws no checked exceptions.
            initiateRollback();
            throw t;
        }
    }

    /**
     * Execute a Runnable forward procedure and set up an undo procedure to be
     * called in case the transaction fails.
     * 
     * @param procedureName
     *            A string identifying the procedure. This will be written to
     *            the log file with appropriate context if the rollback needs to
     *            be invoked.
     * @param forwardProcedure
     *            A procedure that takes no argument and returns void.
     * @param rollbackProcedure
     *            A procedure that takes no argument and will be used to undo
     *            this forward procedure.
     */
    public void execute(String procedureName, Runnable forwardProcedure, Runnable rollbackProcedure) {
        try {
            forwardProcedure.run();
            if (rollbackProcedure != null) {
                rollbackProcedures.add(() -> {
                    logger.info("Rollback : " + procedureName);
                    rollbackProcedure.run();
                });
            }
        } catch (Throwable t) {
            initiateRollback();
            throw t;
        }
    }
    
    /**
     * Execute a forward procedure that can't be rolled back; if it fails, the
     * procedures registered so far are rolled back.
     * 
     * @param forwardProcedure
     *            A procedure that takes no argument and returns a value.
     * @return the value returned by the forward procedure
     */
    public <T> T execute(Supplier<T> forwardProcedure) {
        try {
            return forwardProcedure.get();
        } catch (Throwable t) {
            initiateRollback();
            throw t;
        }
    }

    /**
     * Execute a forward procedure that can't be rolled back; if it fails, the
     * procedures registered so far are rolled back.
     * 
     * @param forwardProcedure
     *            A procedure that takes no argument and returns void.
     */
    public void execute(Runnable forwardProcedure) {
        try {
            forwardProcedure.run();
        } catch (Throwable t) {
            initiateRollback();
            throw t;
        }
    }    

    /**
     * Rollback all transactions in this set. The undoProcedures will be called
     * in the order they were added.
     */
    public void initiateRollback() {
        // Steps run first-registered first. A failing step is logged and the remaining steps still
        // run.
        Iterator<Runnable> iterator = rollbackProcedures.iterator();
        while (iterator.hasNext()) {
            Runnable rollbackProcedure = iterator.next();
            try {
                rollbackProcedure.run();
            } catch (Throwable t) {
                logger.error(t, "Error during rollback");
            }
        }
    }
}
