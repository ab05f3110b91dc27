/*
 * Defines the queue operations: add an event for a target, read that target's queue, delete the
 * ids that were sent, and purge old entries.
 */
package store;

import java.util.Collection;
import java.util.Map;

import transport.UploadTarget;

/**
 * The queue of events waiting to be uploaded, each to its target.
 */
public interface EventStore {
    void persist(UploadTarget target, String event);

    /** Queued events by id, oldest first. */
    Map<Long, String> loadBatch(UploadTarget target);

    void recordSuccess(Collection<Long> ids);

    /** Drops events queued over 7 days ago; returns how many. */
    int cleanUp();
}
