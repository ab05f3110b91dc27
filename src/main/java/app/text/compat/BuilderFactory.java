package app.text.compat;

import android.text.PrecomputedText;
import android.text.TextPaint;
import android.webkit.TracingConfig;

/**
 * These are static wrappers around platform builder constructors; callers must check the API level
 * before using them.
 */
public abstract class BuilderFactory {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint textPaint) {
        PrecomputedText.Params.Builder builder;
        builder = new PrecomputedText.Params.Builder(textPaint);
        return builder;
    }

    public static TracingConfig.Builder createTracingConfigBuilder() {
        TracingConfig.Builder builder;
        builder = new TracingConfig.Builder();
        return builder;
    }

    /**
     * The built Params is discarded and only the build call runs.
     */
    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
