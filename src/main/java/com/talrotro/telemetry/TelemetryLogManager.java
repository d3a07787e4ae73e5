/*
 * Declares how telemetry log appenders are attached to loggers, detached, and pointed at a
 * session, plus a shared instance whose methods all do nothing.
 */
package com.talrotro.telemetry;

public interface TelemetryLogManager {

    /**
     * Each method here ignores its arguments.
     */
    TelemetryLogManager NO_OP = new TelemetryLogManager() {
        @Override
        public void setTelemetryContext(TelemetrySession telemetrySession) {
        }

        @Override
        public void removeAllAppenders() {
        }

        @Override
        public void registerAppender(String name, String level) {
        }
    };

    void setTelemetryContext(TelemetrySession telemetrySession);

    void removeAllAppenders();

    void registerAppender(String name, String level);
}
