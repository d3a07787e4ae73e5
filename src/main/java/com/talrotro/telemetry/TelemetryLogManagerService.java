/*
 * Tracks the appenders it has attached to log4j loggers and the session they report to.
 * registerAppender builds an appender with the current session and attaches it unless an equal one
 * is already held. setTelemetryContext repoints every held appender. removeAllAppenders detaches
 * them and empties the set.
 */
package com.talrotro.telemetry;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

public class TelemetryLogManagerService implements TelemetryLogManager {

    private final Set<ApplicationTelemetryLogAppender> logAppenders = new HashSet<>();
    private TelemetrySession telemetrySession;

    public TelemetryLogManagerService(TelemetrySession telemetrySession) {
        this.telemetrySession = telemetrySession;
    }

    @Override
    public void setTelemetryContext(final TelemetrySession telemetrySession) {

        Preconditions.checkNotNull(telemetrySession, "telemetrySession");
        this.telemetrySession = telemetrySession;

        logAppenders.forEach(logAppender -> logAppender.setTelemetry(telemetrySession));
    }

    @Override
    public void removeAllAppenders() {
        logAppenders.forEach(ApplicationTelemetryLogAppender::remove);
        logAppenders.clear();
    }

    @Override
    public void registerAppender(final String name, final String level) {

        ApplicationTelemetryLogAppender appender = new ApplicationTelemetryLogAppender(telemetrySession, name, level);
        // Equality compares only logger name and level, so registering the same pair again after a
        // session change is skipped; that appender already follows the new session through
        // setTelemetryContext.
        if (logAppenders.contains(appender)) {
            return;
        }

        appender.register();
        logAppenders.add(appender);
    }
}
