/*
 * Client platform kinds, each with a fixed integer code exposed through getValue; code 0 means
 * unknown.
 */
package app.push.model;

import encoding.NumberedEnum;

public enum OsType implements NumberedEnum {
    UNKNOWN_OS(0),
    ANDROID(1),
    IOS(2),
    WEB(3);

    public final int value;

    private OsType(int value) {
        this.value = value;
    }

    @Override // NumberedEnum
    public final int getValue() {
        return this.value;
    }
}
