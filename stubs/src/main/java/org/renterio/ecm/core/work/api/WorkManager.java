package org.renterio.ecm.core.work.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.runtime.transaction.TransactionHelper;

/**
 * Stand-in for the host's work manager: works run one at a time, in the order they are queued, on
 * one daemon worker thread, each in its own transaction. The works of a group-join partition are
 * counted when scheduled; when the last of them ends, its group completion runs in a transaction
 * before its session is closed. A failing work is logged.
 */
public class WorkManager {

    private static final Logger log = LogManager.getLogger(WorkManager.class);

    protected final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "work-manager");
        thread.setDaemon(true);
        return thread;
    });

    /** The scheduled works that have not ended, by partition key (group-join works only). */
    protected final Map<String, Integer> groups = new HashMap<>();

    /** The scheduled works that have not ended. */
    protected int pending;

    public void schedule(Work work) {
        schedule(work, false);
    }

    /** Queues the work, at once or once the current transaction commits. */
    public void schedule(Work work, boolean afterCommit) {
        synchronized (this) {
            pending++;
            if (work.isGroupJoin()) {
                groups.merge(work.getPartitionKey(), 1, Integer::sum);
            }
        }
        log.debug("Scheduling work {}", work);
        if (afterCommit) {
            TransactionHelper.runAfterCommit(() -> worker.execute(() -> run(work)));
        } else {
            worker.execute(() -> run(work));
        }
    }

    protected void run(Work work) {
        try {
            inTransaction(work, work::work, "Work");
            if (work.isGroupJoin() && endOfGroup(work.getPartitionKey())) {
                inTransaction(work, work::onGroupJoinCompletion, "Group completion of work");
            }
        } finally {
            try {
                work.cleanUp();
            } catch (RuntimeException e) {
                log.error("Clean-up of work {} failed", work, e);
            }
            synchronized (this) {
                pending--;
                notifyAll();
            }
        }
    }

    /** Whether the work that just ended was the last one of its partition. */
    protected synchronized boolean endOfGroup(String partitionKey) {
        int left = groups.merge(partitionKey, -1, Integer::sum);
        if (left <= 0) {
            groups.remove(partitionKey);
            return true;
        }
        return false;
    }

    /** Runs the action in a new transaction, rolled back when it fails. */
    protected void inTransaction(Work work, Runnable action, String what) {
        TransactionHelper.startTransaction();
        try {
            action.run();
        } catch (RuntimeException | Error e) {
            TransactionHelper.setTransactionRollbackOnly();
            log.error("{} {} failed", what, work, e);
        } finally {
            TransactionHelper.commitOrRollbackTransaction();
        }
    }

    /** Waits until every scheduled work has ended; false when the time runs out first. */
    public synchronized boolean awaitCompletion(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (pending > 0) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }
}
