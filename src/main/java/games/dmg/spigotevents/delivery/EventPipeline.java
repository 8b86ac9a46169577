/*
 * Separates event producers from storage and delivery. publish hands each event to a single
 * persistence thread, which appends it to the outbox and requests a dispatch once the pending
 * count or pending bytes reach a threshold. A single delivery thread also requests a dispatch
 * every send interval and drains the outbox batch by batch through the dispatcher.
 * dispatchScheduled lets only one dispatch wait or run at a time, and after a failure the next
 * attempt is delayed by a doubling backoff. close stops new events, lets queued persistence
 * finish, stops delivery and only then closes the outbox.
 */
package games.dmg.spigotevents.delivery;

import games.dmg.spigotevents.event.OutboundEvent;
import games.dmg.spigotevents.outbox.SqliteOutbox;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

public final class EventPipeline implements AutoCloseable {
    private static final long INITIAL_RETRY_MILLIS = 5_000L;

    private final SqliteOutbox outbox;
    private final OutboxDispatcher dispatcher;
    private final long dispatchThresholdEvents;
    private final long dispatchThresholdBytes;
    /**
     * The backoff cap. With a 30 s send interval, delays run 5, 10, 20, 30, 30 s; with a send
     * interval under 5 s, every delay stays 5 s.
     */
    private final long maxRetryMillis;
    private final BiConsumer<String, Throwable> errorLogger;
    private final ExecutorService persistenceWorker;
    private final ScheduledThreadPoolExecutor deliveryWorker;
    /**
     * Set while a dispatchAvailable task is scheduled or running, so further requests are ignored
     * until that task clears it.
     */
    private final AtomicBoolean dispatchScheduled = new AtomicBoolean();
    private final ScheduledFuture<?> periodicDispatch;
    private volatile boolean closed;
    /**
     * The System.nanoTime value before which no dispatch should start. A failed attempt sets it,
     * and a success resets it to 0.
     */
    private volatile long nextAttemptNanos;
    private volatile long retryMillis = INITIAL_RETRY_MILLIS;

    public EventPipeline(
            SqliteOutbox outbox,
            OutboxDispatcher dispatcher,
            Duration sendInterval,
            long dispatchThresholdEvents,
            long dispatchThresholdBytes,
            BiConsumer<String, Throwable> errorLogger
    ) {
        this.outbox = Objects.requireNonNull(outbox, "outbox");
        this.dispatcher = Objects.requireNonNull(dispatcher, "dispatcher");
        this.dispatchThresholdEvents = dispatchThresholdEvents;
        this.dispatchThresholdBytes = dispatchThresholdBytes;
        this.maxRetryMillis = Math.max(INITIAL_RETRY_MILLIS, sendInterval.toMillis());
        this.errorLogger = Objects.requireNonNull(errorLogger, "errorLogger");

        persistenceWorker = Executors.newSingleThreadExecutor(
                runnable -> daemonThread(runnable, "spigot-event-persistence")
        );
        deliveryWorker = new ScheduledThreadPoolExecutor(
                1, runnable -> daemonThread(runnable, "spigot-event-delivery")
        );
        // Lets periodicDispatch.cancel remove the periodic task from the queue right away.
        deliveryWorker.setRemoveOnCancelPolicy(true);

        // scheduleWithFixedDelay rejects a delay of 0, so a sub-millisecond interval is raised to
        // 1 ms.
        long intervalMillis = Math.max(1L, sendInterval.toMillis());
        // An initial delay of 0 makes the first attempt run immediately, which delivers whatever
        // is already pending in the outbox.
        periodicDispatch = deliveryWorker.scheduleWithFixedDelay(
                this::requestDispatch, 0L, intervalMillis, TimeUnit.MILLISECONDS
        );
    }

    /**
     * Never blocks or throws for storage errors: failures and events that arrive after close are
     * only logged. Because there is a single persistence thread, events are appended in the order
     * publish is called.
     */
    public void publish(OutboundEvent event) {
        if (closed) {
            errorLogger.accept("Rejected event after the pipeline closed: " + event.id(), null);
            return;
        }
        try {
            persistenceWorker.execute(() -> {
                try {
                    appendAndMaybeDispatch(event);
                } catch (Exception exception) {
                    errorLogger.accept("Could not persist event " + event.id(), exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            errorLogger.accept("Rejected event while the pipeline was closing: " + event.id(), exception);
        }
    }

    /**
     * Waits for the append itself. A timeout throws TimeoutException and leaves the task queued,
     * and an append failure surfaces as an ExecutionException.
     */
    public void publishAndWait(OutboundEvent event, Duration timeout) throws Exception {
        if (closed) {
            throw new IllegalStateException("The event pipeline is closed");
        }
        persistenceWorker.submit(() -> {
            appendAndMaybeDispatch(event);
            return null;
        }).get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Either limit alone is enough. With an event threshold of 100, the append that brings the
     * pending count to 100 requests a dispatch.
     */
    private void appendAndMaybeDispatch(OutboundEvent event) throws Exception {
        outbox.append(event);
        if (outbox.pendingCount() >= dispatchThresholdEvents
                || outbox.pendingBytes() >= dispatchThresholdBytes) {
            requestDispatch();
        }
    }

    private void requestDispatch() {
        if (closed || !dispatchScheduled.compareAndSet(false, true)) {
            return;
        }
        // Both the periodic tick and threshold requests pass through here, so a backoff delays
        // them as well.
        long delayNanos = Math.max(0L, nextAttemptNanos - System.nanoTime());
        try {
            deliveryWorker.schedule(this::dispatchAvailable, delayNanos, TimeUnit.NANOSECONDS);
        } catch (RejectedExecutionException exception) {
            // Clears the flag so that later requests can try to schedule again.
            dispatchScheduled.set(false);
            if (!closed) {
                errorLogger.accept("Could not schedule event delivery", exception);
            }
        }
    }

    private void dispatchAvailable() {
        boolean failed = false;
        try {
            // Empty the queue until the ingest service rejects one attempt.
            while (!closed && outbox.pendingCount() > 0) {
                // dispatchOnce returns false when the sender rejects a batch. That stops the loop
                // without acknowledging the batch, so it is sent again on the next attempt.
                if (!dispatcher.dispatchOnce()) {
                    failed = true;
                    break;
                }
            }
        } catch (Exception exception) {
            failed = true;
            errorLogger.accept("Could not deliver the event outbox", exception);
        } finally {
            if (failed) {
                // Doubles the delay after each failure, e.g. 5000 ms, then 10000 ms, up to
                // maxRetryMillis. Any fully successful pass resets it to 5000 ms.
                nextAttemptNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(retryMillis);
                retryMillis = Math.min(maxRetryMillis, retryMillis * 2L);
            } else {
                nextAttemptNanos = 0L;
                retryMillis = INITIAL_RETRY_MILLIS;
            }
            // Must be cleared before requestDispatch below, or that call would find the flag set
            // and do nothing.
            dispatchScheduled.set(false);
            if (failed && !closed) {
                // A failure reschedules itself with the new delay instead of waiting for the
                // periodic tick.
                requestDispatch();
            } else if (!closed) {
                try {
                    // Events appended while this task still held the flag had their dispatch
                    // requests ignored, so the thresholds are checked again here.
                    if (outbox.pendingCount() >= dispatchThresholdEvents
                            || outbox.pendingBytes() >= dispatchThresholdBytes) {
                        requestDispatch();
                    }
                } catch (Exception exception) {
                    errorLogger.accept("Could not inspect the event outbox", exception);
                }
            }
        }
    }

    @Override
    public void close() throws Exception {
        closed = true;
        // Passing false lets a running dispatch finish instead of interrupting it.
        periodicDispatch.cancel(false);
        // shutdown still runs the persistence tasks already queued, such as the server.stopped
        // event. Only after 20 seconds does shutdownNow interrupt the running task and drop the
        // queued ones.
        persistenceWorker.shutdown();
        boolean persistenceStopped = persistenceWorker.awaitTermination(20, TimeUnit.SECONDS);
        if (!persistenceStopped) {
            persistenceWorker.shutdownNow();
            persistenceStopped = persistenceWorker.awaitTermination(5, TimeUnit.SECONDS);
        }

        // Interrupts any in-flight dispatch and discards scheduled ones. A batch is acknowledged
        // only after its sender reports success.
        deliveryWorker.shutdownNow();
        boolean deliveryStopped = deliveryWorker.awaitTermination(20, TimeUnit.SECONDS);
        if (!deliveryStopped) {
            throw new IllegalStateException("Timed out while stopping event delivery");
        }
        // The outbox is closed only when both workers have stopped. Otherwise an exception is
        // thrown and the outbox stays open.
        if (!persistenceStopped) {
            throw new IllegalStateException("Timed out while persisting queued events");
        }
        outbox.close();
    }

    private static Thread daemonThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the JVM alive at exit.
        thread.setDaemon(true);
        return thread;
    }
}
