/*
 * Push message kinds, each with a fixed integer code returned by getValue; code 0 is the unknown
 * kind.
 */
package app.push.model;

import encoding.NumberedEnum;

public enum MessageType implements NumberedEnum {
    UNKNOWN(0),
    DATA_MESSAGE(1),
    TOPIC(2),
    DISPLAY_NOTIFICATION(3);

    public final int value;

    private MessageType(int value) {
        this.value = value;
    }

    @Override // NumberedEnum
    public final int getValue() {
        return this.value;
    }
}
