/*
 * Checks, through NumberedEnum, that constants from three enums report their codes.
 */
package app.push.model;

import static org.junit.Assert.assertEquals;

import encoding.NumberedEnum;
import org.junit.Test;

public class ModelCodesTest {
    @Test
    public void eachConstantReturnsItsCode() {
        // Typed as NumberedEnum so getValue is called through the interface.
        NumberedEnum[] constants = {EventType.MESSAGE_OPEN, OsType.WEB, MessageType.DISPLAY_NOTIFICATION};
        assertEquals(2, constants[0].getValue());
        assertEquals(3, constants[1].getValue());
        assertEquals(3, constants[2].getValue());
    }
}
