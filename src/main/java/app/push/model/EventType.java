/*
 * Push event kinds, each with a fixed integer code exposed through getValue; code 0 means an
 * unrecognised event.
 */
package app.push.model;

import encoding.NumberedEnum;

public enum EventType implements NumberedEnum {
    UNKNOWN_EVENT(0),
    MESSAGE_DELIVERED(1),
    MESSAGE_OPEN(2);

    public final int value;

    private EventType(int value) {
        this.value = value;
    }

    @Override // NumberedEnum
    public final int getValue() {
        return this.value;
    }
}
