/*
 * Adapts a TelemetryClient to TelemetryOperations by passing each call straight to the client; the
 * tests capture its output by giving it its own configuration and channel.
 */
package com.talrotro.telemetry;

import com.microsoft.applicationinsights.TelemetryClient;

import java.util.Map;

/**
 * Sends the appenders' telemetry to the AppInsights service through a {@link TelemetryClient}.
 */
public class TelemetrySession implements TelemetryOperations {

    private final TelemetryClient client;

    public TelemetrySession(final TelemetryClient client) {
        this.client = client;
    }

    @Override
    public void trackTrace(final String message, final Map<String, String> properties) {
        // The null is the severity level, so traces go out without one.
        client.trackTrace(message, null, properties);
    }

    @Override
    public void trackException(final Exception exception, final Map<String, String> properties, final Map<String, Double> metrics) {
        client.trackException(exception, properties, metrics);
    }
}
