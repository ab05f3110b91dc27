/*
 * Stores whichever answer arrives in public fields, then passes itself to onReply, so the sender
 * reads the outcome from one object. Fields for the other kinds of answer keep their defaults, so
 * a receiver checks notImplemented first, then errorCode, and otherwise reads value.
 */
package callbacks;

import channel.CallResult;

import java.util.function.Consumer;

/**
 * Keeps a call's answer (a value, an error or not implemented) and hands itself back to its sender.
 */
public final class ReplyResult implements CallResult {
    public final Consumer<ReplyResult> onReply;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public Object errorDetails;
    public boolean notImplemented;

    public ReplyResult(Consumer<ReplyResult> onReply) {
        this.onReply = onReply;
    }

    @Override
    public void success(Object result) {
        value = result;
        onReply.accept(this);
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        errorDetails = details;
        onReply.accept(this);
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        onReply.accept(this);
    }
}
