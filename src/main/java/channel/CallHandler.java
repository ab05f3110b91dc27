/*
 * Receives each call made on one channel and answers it through the given CallResult.
 */
package channel;

/**
 * Answers the calls on one method channel.
 */
public interface CallHandler {
    void onMethodCall(ChannelCall call, CallResult result);
}
