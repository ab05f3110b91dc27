/*
 * Static helpers that create PrecomputedText.Params and TracingConfig builders. buildParams calls
 * build and discards the result, so only a thrown exception from building matters.
 */
package app.text.compat;

import android.text.PrecomputedText;
import android.text.TextPaint;
import android.webkit.TracingConfig;

public abstract class BuilderFactory {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
