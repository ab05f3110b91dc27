/*
 * A handler reports the outcome of a call by invoking exactly one of these three methods.
 */
package channel;

/**
 * The answer to a channel call: one of these, once.
 */
public interface CallResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
