/*
 * Drives a TelemetryLogManagerService against real log4j loggers, with a session whose client
 * hands every item to an in-memory list instead of a network channel. The tests check level
 * filtering, duplicate registration, repeated exception chains, session switching and removal.
 * Appenders attach to global loggers, so each test removes them afterwards.
 */
package com.talrotro.telemetry;

import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.TelemetryConfiguration;
import com.microsoft.applicationinsights.channel.TelemetryChannel;
import com.microsoft.applicationinsights.channel.TelemetrySampler;
import com.microsoft.applicationinsights.telemetry.ExceptionTelemetry;
import com.microsoft.applicationinsights.telemetry.Telemetry;
import com.microsoft.applicationinsights.telemetry.TraceTelemetry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class TelemetryLogManagerServiceTest {

    /**
     * JUnit builds a new instance per test, so each test starts with an empty list and a new
     * manager, but the logger is the same global log4j logger every time.
     */
    private final List<Telemetry> sent = new ArrayList<>();
    private final TelemetryLogManagerService manager = new TelemetryLogManagerService(recordingSession(sent));
    private final Logger logger = Logger.getLogger("test.orders");

    /**
     * Without this, appenders left on test.orders or the root logger would keep forwarding into
     * later tests' lists.
     */
    @After
    public void removeAppenders() {
        manager.removeAllAppenders();
    }

    @Test
    public void registerAppenderForwardsEventsAtOrAboveItsLevelOnce() {
        manager.registerAppender("test.orders", "INFO");
        manager.registerAppender("test.orders", "INFO");
        manager.registerAppender("ROOT", "ERROR");

        logger.debug("below INFO");
        logger.info("order placed");
        Logger.getLogger("test.other").error("other failed");

        // The debug event is below INFO, and the second registration adds no second copy of "order
        // placed". The INFO event is below the root appender's ERROR level, while the ERROR on
        // test.other reaches that root appender, which gives two items.
        assertEquals(2, sent.size());
        TraceTelemetry trace = (TraceTelemetry) sent.get(0);
        assertEquals("order placed", trace.getMessage());
        assertEquals("test.orders", trace.getProperties().get("LoggerName"));
        assertEquals("other failed", ((TraceTelemetry) sent.get(1)).getMessage());
    }

    @Test
    public void unknownLevelForwardsNothing() {
        manager.registerAppender("test.orders", "LOUD");

        logger.fatal("fatal");

        assertTrue(sent.isEmpty());
    }

    @Test
    public void sameExceptionChainIsSentOnce() {
        manager.registerAppender("test.orders", "ERROR");
        IllegalStateException first = new IllegalStateException("first");

        logger.error("failed", first);
        logger.error("failed again", new IllegalStateException("same chain"));
        logger.error("failed", new IllegalArgumentException("other class"));
        logger.error("failed", new IllegalArgumentException("other cause", new IOException()));

        // The test expects the second event not to be sent, since its new IllegalStateException
        // without a cause matches the first chain. The two IllegalArgumentException events differ
        // in cause, so both are sent: three items, the first holding the original instance.
        assertEquals(3, sent.size());
        assertSame(first, ((ExceptionTelemetry) sent.get(0)).getException());
    }

    @Test
    public void setTelemetryContextMovesAppendersToTheNewSession() {
        manager.registerAppender("test.orders", "INFO");
        List<Telemetry> moved = new ArrayList<>();

        manager.setTelemetryContext(recordingSession(moved));
        logger.info("after the move");

        assertTrue(sent.isEmpty());
        assertEquals(1, moved.size());
        // A null session is rejected with NullPointerException, unlike NO_OP below, which accepts
        // it.
        assertThrows(NullPointerException.class, () -> manager.setTelemetryContext(null));
    }

    @Test
    public void removeAllAppendersStopsForwarding() {
        manager.registerAppender("test.orders", "INFO");
        manager.registerAppender("ROOT", "INFO");

        manager.removeAllAppenders();
        logger.info("after removal");

        assertTrue(sent.isEmpty());
    }

    @Test
    public void noOpManagerAttachesNothing() {
        TelemetryLogManager.NO_OP.registerAppender("test.orders", "INFO");
        TelemetryLogManager.NO_OP.setTelemetryContext(null);

        assertFalse(logger.getAllAppenders().hasMoreElements());
    }

    /**
     * Uses a configuration of its own rather than the active one, so the capturing channel affects
     * no other client.
     */
    private static TelemetrySession recordingSession(final List<Telemetry> sent) {
        TelemetryConfiguration configuration = new TelemetryConfiguration();
        configuration.setInstrumentationKey("00000000-0000-0000-0000-000000000000");
        configuration.setChannel(new TelemetryChannel() {
            public void send(Telemetry item) { sent.add(item); }
            public boolean isDeveloperMode() { return false; }
            public void setDeveloperMode(boolean developerMode) { }
            public void stop(long timeout, TimeUnit timeUnit) { }
            public void flush() { }
            public void setSampler(TelemetrySampler sampler) { }
        });
        return new TelemetrySession(new TelemetryClient(configuration));
    }
}
