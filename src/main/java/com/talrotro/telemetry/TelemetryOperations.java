package com.talrotro.telemetry;

import java.util.Map;

/**
 * The telemetry calls that an {@link ApplicationTelemetryLogAppender} forwards log events to.
 */
public interface TelemetryOperations {

    /**
     * Called for events without an exception, even at ERROR level.
     */
    void trackTrace(String message, Map<String, String> properties);

    void trackException(Exception exception, Map<String, String> properties, Map<String, Double> metrics);
}
