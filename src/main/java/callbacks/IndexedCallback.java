/*
 * Runs one piece of work inside a SectionGuard section, chosen by index; only index 18 is handled,
 * and it calls cleanUp on the target.
 */
package callbacks;

import store.EventStore;

import sync.SectionGuard;

/**
 * A guarded section whose index picks its work: 18 cleans up the event store.
 */
public final class IndexedCallback implements SectionGuard.CriticalSection<Object> {
    public final int index;
    public final Object target;

    public IndexedCallback(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final Object execute() {
        if (index != 18) {
            throw new IllegalArgumentException("index " + index);
        }
        // target must be an EventStore, or the cast throws ClassCastException; the result is the
        // number of rows cleanUp deleted.
        return ((EventStore) target).cleanUp();
    }
}
