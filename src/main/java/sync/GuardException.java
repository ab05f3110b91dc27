/*
 * A checked exception carrying the error that made a guarded section fail.
 */
package sync;

/**
 * A guarded section failed; the cause says why.
 */
public class GuardException extends Exception {
    public GuardException(Throwable cause) {
        super(cause);
    }
}
