/*
 * Checks that TransactionRollbackManager runs steps, keeps their rollback actions, and on a
 * failing step runs the earlier rollbacks in the order they were registered before rethrowing the
 * same exception. undone records steps and rollbacks as they happen.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransactionRollbackManagerTest {

    private final List<String> undone = new ArrayList<>();

    @Test
    void failingStepRollsBackTheEarlierOnesInOrder() {
        TransactionRollbackManager manager = new TransactionRollbackManager();
        IllegalStateException failure = new IllegalStateException("third");
        assertEquals("a", manager.execute("first", () -> "a", value -> undone.add("first " + value)));
        manager.execute("second", () -> "b", value -> undone.add("second " + value));
        // The failing step's own rollback never runs, because it produced no value.
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> manager.execute("third", () -> {
                    throw failure;
                }, value -> undone.add("third " + value)));
        assertSame(failure, thrown);
        // Rollbacks run first to last, in registration order.
        assertEquals(List.of("first a", "second b"), undone);
    }

    @Test
    void stepsWithoutRollbackAndRunnableFormsTakePart() {
        TransactionRollbackManager manager = new TransactionRollbackManager();
        manager.execute("runnable", () -> undone.add("ran"), () -> undone.add("undo runnable"));
        // A null rollback is accepted, and that step takes part without an undo.
        manager.execute("no undo", () -> "x", null);
        // The one-argument forms register no rollback; the Supplier form still returns its value.
        assertEquals("y", manager.execute(() -> "y"));
        manager.execute(() -> undone.add("plain"));
        assertThrows(IllegalArgumentException.class, () -> manager.execute((Runnable) () -> {
            throw new IllegalArgumentException();
        }));
        // "ran" and "plain" come from the steps. The IllegalArgumentException then triggered the
        // only registered rollback, "undo runnable".
        assertEquals(List.of("ran", "plain", "undo runnable"), undone);

        undone.clear();
        // A later initiateRollback runs the same rollback again, so the automatic rollback did not
        // clear it.
        manager.initiateRollback();
        assertEquals(List.of("undo runnable"), undone);
    }
}
