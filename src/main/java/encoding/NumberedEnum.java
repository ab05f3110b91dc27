/*
 * Lets code read the int code of a constant from any enum that implements this interface.
 */
package encoding;

/**
 * An enum whose constants carry int codes.
 */
public interface NumberedEnum {
    int getValue();
}
