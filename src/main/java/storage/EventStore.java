/*
 * Contract for a closable store of outgoing events grouped by transport target. It persists
 * events, lists pending ones, marks them sent or failed, and keeps a next call time per target.
 */
package storage;

import transport.OutgoingEvent;
import transport.TransportTarget;

import java.io.Closeable;

public interface EventStore extends Closeable {
    /**
     * The returned StoredEvent is the type that recordSent and recordFailures later take back.
     */
    StoredEvent persist(TransportTarget transportContext, OutgoingEvent eventInternal);

    Iterable<TransportTarget> getTransportContexts();

    void recordFailures(Iterable<StoredEvent> persistedEventsList);

    /**
     * The time is in milliseconds, as the parameter name states; getNextCallTime reads it back for
     * the same target.
     */
    void recordNextCallTime(TransportTarget transportContext, long timeInMillis);

    int getPendingEventCount();

    void recordSent(Iterable<StoredEvent> persistedEventsList);

    boolean hasPendingEvents(TransportTarget transportContext);

    long getNextCallTime(TransportTarget transportContext);

    Iterable<StoredEvent> getPendingEvents(TransportTarget transportContext);
}
