package org.renterio.ecm.core.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.transaction.TransactionHelper;
import org.w3c.dom.Element;

/**
 * Stand-in for the host's event service and scheduler: the listeners of the "listeners" extension
 * point ({@code <listener class="…" event="…"/>}) and the schedules of the "schedules" one
 * ({@code <schedule event="…" interval="seconds"/>}, none when the interval is empty or 0). Each
 * schedule fires its event every so many seconds from the start. Listeners run one event at a
 * time on one daemon thread, each in its own transaction; a failing listener is logged.
 */
public class EventService {

    private static final Logger log = LogManager.getLogger(EventService.class);

    protected final List<String> events = new ArrayList<>();

    protected final List<PostCommitEventListener> listeners = new ArrayList<>();

    protected volatile Thread schedulerThread;

    protected final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        schedulerThread = new Thread(r, "event-scheduler");
        schedulerThread.setDaemon(true);
        return schedulerThread;
    });

    public EventService() {
        for (Element listener : Framework.getExtensions("listeners")) {
            listeners.add(Framework.newInstance(listener.getAttribute("class")));
            events.add(listener.getAttribute("event"));
        }
        for (Element schedule : Framework.getExtensions("schedules")) {
            String event = schedule.getAttribute("event");
            String interval = schedule.getAttribute("interval").trim();
            long seconds;
            try {
                seconds = interval.isEmpty() ? 0 : Long.parseLong(interval);
            } catch (NumberFormatException e) {
                log.warn("Schedule of {} left out: interval {} is not a number of seconds", event, interval);
                continue;
            }
            if (seconds > 0) {
                scheduler.scheduleWithFixedDelay(() -> notifyListeners(event), seconds, seconds, TimeUnit.SECONDS);
                log.info("Event {} scheduled every {} s", event, seconds);
            }
        }
    }

    /** Fires the event now and returns once its listeners have run (on the scheduler's thread). */
    public void fireEvent(String eventName) {
        if (Thread.currentThread() == schedulerThread) {
            notifyListeners(eventName);
            return;
        }
        try {
            scheduler.submit(() -> notifyListeners(eventName)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.error("Event {} failed", eventName, e.getCause());
        }
    }

    protected void notifyListeners(String eventName) {
        for (int i = 0; i < listeners.size(); i++) {
            if (!events.get(i).equals(eventName)) {
                continue;
            }
            PostCommitEventListener listener = listeners.get(i);
            TransactionHelper.startTransaction();
            try {
                listener.handleEvent(new EventBundle(eventName));
            } catch (RuntimeException | Error e) {
                TransactionHelper.setTransactionRollbackOnly();
                log.error("Listener {} failed on event {}", listener.getClass().getName(), eventName, e);
            } finally {
                TransactionHelper.commitOrRollbackTransaction();
            }
        }
    }
}
