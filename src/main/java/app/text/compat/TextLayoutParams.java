/*
 * Holds text layout settings (paint, direction, break strategy and hyphenation frequency), with
 * equality based on the paint's measurable attributes rather than on which paint object it is. One
 * constructor takes the settings directly; on Android Q and later it first builds a
 * PrecomputedText.Params from them and discards it. The other constructor copies the four settings
 * out of an existing PrecomputedText.Params. The paint is kept by reference and read again on
 * every equals, hashCode and toString call, so changing it later changes all three results.
 */
package app.text.compat;

import android.graphics.Typeface;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    public final int breakStrategy;
    public final TextDirectionHeuristic direction;
    public final int hyphenationFrequency;
    public final TextPaint paint;

    public TextLayoutParams(TextPaint textPaint, TextDirectionHeuristic textDirectionHeuristic, int breakStrategy, int hyphenationFrequency) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The built Params is not kept, so this step only matters if the builder throws; in
            // that case the object is never constructed.
            BuilderFactory.buildParams(BuilderFactory.createParamsBuilder(textPaint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDirectionHeuristic));
        }
        this.paint = textPaint;
        this.direction = textDirectionHeuristic;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof TextLayoutParams) {
            TextLayoutParams paramsObj = (TextLayoutParams) obj;
            // The cheap integer fields are compared first so that mismatches return before any
            // paint getters run.
            if (this.breakStrategy != paramsObj.breakStrategy || this.hyphenationFrequency != paramsObj.hyphenationFrequency) {
                return false;
            }
            TextPaint selfPaint = this.paint;
            TextPaint oPaint = paramsObj.paint;
            // Floats are compared with ==, so a NaN text size or scale never matches and 0.0f
            // matches -0.0f.
            if (selfPaint.getTextSize() == oPaint.getTextSize() && selfPaint.getTextScaleX() == oPaint.getTextScaleX() && selfPaint.getTextSkewX() == oPaint.getTextSkewX() && selfPaint.getLetterSpacing() == oPaint.getLetterSpacing()) {
                if (TextUtils.equals(selfPaint.getFontFeatureSettings(), oPaint.getFontFeatureSettings())) {
                    // Flags are compared as a whole bitmask, and locales as a full LocaleList, so
                    // order and count must match too.
                    if (selfPaint.getFlags() == oPaint.getFlags() && selfPaint.isElegantTextHeight() == oPaint.isElegantTextHeight() && selfPaint.getTextLocales().equals(oPaint.getTextLocales())) {
                        Typeface selfTypeface = selfPaint.getTypeface();
                        Typeface oTypeface = oPaint.getTypeface();
                        // A null typeface matches only another null typeface.
                        if (selfTypeface == null ? oTypeface == null : selfTypeface.equals(oTypeface)) {
                            // Direction heuristics are compared by identity, so two distinct
                            // instances with the same behaviour are unequal.
                            return this.direction == paramsObj.direction;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Font feature settings, which equals checks, are left out of the hash, so objects
        // differing only there share a hash code.
        return Objects.hash(this.paint.getTextSize(), this.paint.getTextScaleX(), this.paint.getTextSkewX(), this.paint.getLetterSpacing(), this.paint.getFlags(), this.paint.getTextLocales(), this.paint.getTypeface(), this.paint.isElegantTextHeight(), this.direction, this.breakStrategy, this.hyphenationFrequency);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("textSize=" + this.paint.getTextSize());
        builder.append(", textScaleX=" + this.paint.getTextScaleX());
        builder.append(", textSkewX=" + this.paint.getTextSkewX());
        builder.append(", letterSpacing=" + this.paint.getLetterSpacing());
        builder.append(", elegantTextHeight=" + this.paint.isElegantTextHeight());
        builder.append(", textLocale=" + this.paint.getTextLocales());
        builder.append(", typeface=" + this.paint.getTypeface());
        // Variation settings appear only on Android O and later and play no part in equals or
        // hashCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.append(", variationSettings=" + this.paint.getFontVariationSettings());
        }
        builder.append(", textDir=" + this.direction);
        builder.append(", breakStrategy=" + this.breakStrategy);
        builder.append(", hyphenationFrequency=" + this.hyphenationFrequency);
        builder.append("}");
        String result = builder.toString();
        return result;
    }

    /**
     * No version check is made here, so the caller must already have a PrecomputedText.Params,
     * which exists only from Android P.
     */
    public TextLayoutParams(PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
        this.direction = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }
}
