/*
 * Holds a method name and its arguments, and looks the arguments up by key.
 */
package channel;

import java.util.Map;

/**
 * One call on a method channel: the method and its arguments, a map or null.
 */
public final class ChannelCall {
    public final String method;
    public final Map<String, Object> arguments;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Null arguments give null for every key. The cast is unchecked, so a value of the wrong
        // type fails only where the caller uses it.
        return arguments == null ? null : (T) arguments.get(key);
    }
}
