package org.renterio.runtime.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's transactions: one per thread. The in-memory repository writes at once,
 * so a transaction only holds what is to run after it commits.
 */
public class TransactionHelper {

    private static final ThreadLocal<Transaction> current = new ThreadLocal<>();

    private static class Transaction {
        boolean rollbackOnly;

        final List<Runnable> afterCommit = new ArrayList<>();
    }

    private TransactionHelper() {
    }

    public static boolean startTransaction() {
        if (current.get() != null) {
            return false;
        }
        current.set(new Transaction());
        return true;
    }

    public static boolean startTransaction(int timeout) {
        return startTransaction();
    }

    public static boolean isTransactionActive() {
        return current.get() != null;
    }

    public static boolean isTransactionMarkedRollback() {
        Transaction tx = current.get();
        return tx != null && tx.rollbackOnly;
    }

    public static void setTransactionRollbackOnly() {
        Transaction tx = current.get();
        if (tx != null) {
            tx.rollbackOnly = true;
        }
    }

    /** Ends the thread's transaction; when it commits, what was scheduled after commit runs. */
    public static void commitOrRollbackTransaction() {
        Transaction tx = current.get();
        current.remove();
        if (tx != null && !tx.rollbackOnly) {
            tx.afterCommit.forEach(Runnable::run);
        }
    }

    /** Runs the action once the thread's transaction commits, or at once without a transaction. */
    public static void runAfterCommit(Runnable action) {
        Transaction tx = current.get();
        if (tx == null) {
            action.run();
        } else {
            tx.afterCommit.add(action);
        }
    }
}
