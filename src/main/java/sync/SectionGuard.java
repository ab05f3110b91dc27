/*
 * An implementation runs a section's execute atomically and returns its result; a failure surfaces
 * as GuardException.
 */
package sync;

/**
 * Runs each section as one unit: all its changes or none.
 */
public interface SectionGuard {
    interface CriticalSection<T> {
        T execute();
    }

    <T> T runCriticalSection(CriticalSection<T> section) throws GuardException;
}
