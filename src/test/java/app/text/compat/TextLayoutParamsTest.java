/*
 * Checks TextLayoutParams equality under Robolectric. Equal paint settings, direction, break
 * strategy and hyphenation frequency compare equal with equal hashes, whether the params are built
 * directly or from a params builder. A difference in direction or hyphenation frequency makes them
 * unequal.
 */
package app.text.compat;

import static android.text.TextDirectionHeuristics.LTR;
import static android.text.TextDirectionHeuristics.RTL;
import static org.junit.Assert.*;

import android.text.TextPaint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLayoutParamsTest {
    @Test
    public void equalSettingsAreEqualAndAChangedPaintIsNot() {
        TextPaint paint = new TextPaint();
        TextLayoutParams params = new TextLayoutParams(paint, LTR, 1, 2);
        TextLayoutParams same = new TextLayoutParams(new TextPaint(), LTR, 1, 2);
        assertEquals(params, same);
        assertEquals(params.hashCode(), same.hashCode());
        assertEquals(params, new TextLayoutParams(BuilderFactory.createParamsBuilder(paint)
                .setBreakStrategy(1).setHyphenationFrequency(2).setTextDirection(LTR).build()));
        assertNotEquals(params, new TextLayoutParams(paint, RTL, 1, 2));
        assertNotEquals(params, new TextLayoutParams(paint, LTR, 1, 0));
        // toString lists the text size, the direction and both ints inside braces.
        assertTrue(params.toString().matches("\\{textSize=.*, textDir=.*, breakStrategy=1, hyphenationFrequency=2}"));

        // Changing the stored paint after construction changes equality, so equals reads the
        // paint's current state.
        same.paint.setLetterSpacing(0.5f);
        assertNotEquals(params, same);
        assertNotNull(BuilderFactory.createTracingConfigBuilder().build());
    }
}
