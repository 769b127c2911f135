/*
 * Optional timing logger: start() stamps a nanoTime only while logging is enabled, and log()
 * reports the elapsed time once it reaches the threshold. Enablement comes from the ralrilio.perf
 * property or the RALRILIO_PERF variable, and configure can change both settings at runtime.
 */
package com.ralrilio.util;

import com.ralrilio.RalriLioMod;

import java.util.Locale;
import java.util.function.Supplier;

public final class RalriLioPerf {
    private static volatile boolean enabled = Boolean.getBoolean("ralrilio.perf")
            || Boolean.parseBoolean(System.getenv("RALRILIO_PERF"));
    /**
     * The default is 5 ms. Negative values clamp to 0, which logs every timed call.
     */
    private static volatile long thresholdMs = Math.max(0L, Long.getLong("ralrilio.perf.thresholdMs", 5L));

    private RalriLioPerf() {}

    public static boolean enabled() {
        return enabled;
    }

    public static long thresholdMs() {
        return thresholdMs;
    }

    public static void configure(boolean enabled, long thresholdMs) {
        RalriLioPerf.enabled = enabled;
        RalriLioPerf.thresholdMs = Math.max(0L, thresholdMs);
    }

    public static long start() {
        return enabled ? System.nanoTime() : 0L;
    }

    public static void log(String area, long startNanos, Supplier<String> detailSupplier) {
        // A start of 0 marks a timing begun while logging was disabled, so it is skipped even if
        // logging has since been enabled. The supplier runs only when the entry will be written,
        // e.g. 7.3 ms against a 5 ms threshold prints "took 7.30 ms".
        if (!enabled || startNanos <= 0L) return;
        long elapsedNanos = System.nanoTime() - startNanos;
        if (elapsedNanos < thresholdMs * 1_000_000L) return;
        String detail = detailSupplier != null ? detailSupplier.get() : "";
        String suffix = detail == null || detail.isBlank() ? "" : " " + detail;
        RalriLioMod.LOGGER.info(
                "[NPC studio perf] {} took {} ms{}",
                area,
                String.format(Locale.ROOT, "%.2f", elapsedNanos / 1_000_000.0),
                suffix);
    }

    public static void log(String area, long startNanos, String detail) {
        log(area, startNanos, () -> detail);
    }
}
