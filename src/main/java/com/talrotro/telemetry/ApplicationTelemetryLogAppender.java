package com.talrotro.telemetry;

import com.microsoft.applicationinsights.log4j.v1_2.internal.ApplicationInsightsLogEvent;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log appender class that forwards log events to the AppInsights telemetry service.
 */
public class ApplicationTelemetryLogAppender extends AppenderSkeleton {

    /**
     * All instances share this name, which remove() relies on to detach the appender by name.
     */
    private static final String TELEMETRY_LOG_APPENDER = ApplicationTelemetryLogAppender.class.getName();
    private static final String ROOT_LOGGER_NAME = "ROOT";

    private final String loggerName;
    private final Level level;
    private TelemetryOperations telemetry;
    private Exception lastException;

    /**
     * Create a new Appender instance.
     *
     * @param loggerName The name of the logger to associate this appender.
     * @param level      The logging threshold for the appender. Log events below this level will be discarded.
     */
    ApplicationTelemetryLogAppender(final TelemetryOperations telemetry, final String loggerName, final String level) {
        this.telemetry = telemetry;
        this.loggerName = loggerName;
        // A null or unrecognised level string falls back to OFF, so events at ordinary levels are
        // dropped.
        this.level = Level.toLevel(level, Level.OFF);

        setName(TELEMETRY_LOG_APPENDER);
    }

    void setTelemetry(final TelemetryOperations telemetry) {
        this.telemetry = telemetry;
    }

    void register() {
        Logger logger = getLogger();
        if (logger != null) {
            logger.addAppender(this);
        }
    }

    void remove() {
        Logger logger = getLogger();
        if (logger != null) {
            logger.removeAppender(TELEMETRY_LOG_APPENDER);
        }
    }

    private Logger getLogger() {
        // Any casing of ROOT selects the root logger; other names are looked up as given.
        return ROOT_LOGGER_NAME.equalsIgnoreCase(loggerName) ? Logger.getRootLogger() : Logger.getLogger(loggerName);
    }

    /**
     * Forward messages above the appender logging threshold to Application Insights.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void append(final LoggingEvent event) {

        // Filtering uses this appender's own level, not the threshold inherited from
        // AppenderSkeleton.
        if (event.getLevel().toInt() >= level.toInt()) {

            ApplicationInsightsLogEvent aiEvent = new ApplicationInsightsLogEvent(event);
            String formattedMessage = aiEvent.getMessage();
            Map<String, String> customParameters = aiEvent.getCustomParameters();
            // Only exceptions go through repeat suppression; every trace that passes the level
            // check is sent.
            if (aiEvent.isException()) {
                handleOrSuppress(aiEvent.getException(), ex -> telemetry.trackException(ex, customParameters, Collections.emptyMap()));
            } else {
                telemetry.trackTrace(formattedMessage, customParameters);
            }
        }
    }

    /**
     * If the passed exception is the same as the most recently handled, do nothing, otherwise:
     * - call the handler
     * - store the exception
     * handleOrSupress provides protection against repeatedly logging large stacktraces for multiple calls of the same exception.
     */
    private void handleOrSuppress(Exception ex, Consumer<Exception> handler) {

        // Compares with the last sent exception only, so the sequence A, B, A sends all three;
        // messages are ignored.
        if (lastException == null || !chainEquals(ex, lastException)) {
            handler.accept(ex);
            lastException = ex;
        }
    }

    /*
     * Two exceptions are considered equivalent if their cause chains have the same exception classes.
     */
    private static boolean chainEquals(Throwable a, Throwable b) {

        // Both chains ending together means every link matched by class.
        if ((a == null) && (b == null)) {
            return true;
        } else if ((a == null) || (b == null)) {
            return false;
        } else if (!a.getClass().equals(b.getClass())) {
            return false;
        } else {
            return chainEquals(a.getCause(), b.getCause());
        }
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return true;
    }

    /**
     * Identity is logger name plus level; telemetry is ignored. Names differing only in case, such
     * as ROOT and root, are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApplicationTelemetryLogAppender)) {
            return false;
        }
        ApplicationTelemetryLogAppender that = (ApplicationTelemetryLogAppender) o;
        return Objects.equals(loggerName, that.loggerName) && Objects.equals(level, that.level);
    }

    @Override
    public int hashCode() {
        return Objects.hash(loggerName, level);
    }

}
