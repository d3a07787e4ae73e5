/*
 * Wires a TelemetryClient into the log manager, logs a mix of events through log4j and then shuts
 * down. The appenders are removed first, then the client is flushed and the active channel
 * stopped, so buffered items go out before exit.
 */
import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.TelemetryConfiguration;
import com.talrotro.telemetry.TelemetryLogManager;
import com.talrotro.telemetry.TelemetryLogManagerService;
import com.talrotro.telemetry.TelemetrySession;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Forwards log events to the telemetry service set in ApplicationInsights.xml, as a caller of the library does.
 */
public class TelemetryLogExample {

    public static void main(String[] args) throws Exception {
        TelemetryClient client = new TelemetryClient();
        TelemetryLogManager manager = new TelemetryLogManagerService(new TelemetrySession(client));
        manager.registerAppender("ROOT", "WARN");
        manager.registerAppender("example.orders", "INFO");

        Logger.getLogger("example.orders").info("order 42 placed");
        Logger other = Logger.getLogger("example.other");
        other.info("below WARN: dropped");
        other.warn("disk almost full");
        IllegalStateException failure = new IllegalStateException("payment refused");
        other.error("payment failed", failure);
        // This passes the same exception instance again, so the service tests expect this event
        // not to be sent a second time. The next event, of another class, is sent.
        other.error("payment failed again", failure);
        other.error("lookup failed", new IllegalArgumentException("no such order"));

        manager.removeAllAppenders();
        client.flush();
        TelemetryConfiguration.getActive().getChannel().stop(10, TimeUnit.SECONDS);
    }
}
