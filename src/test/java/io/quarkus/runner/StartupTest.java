package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

class StartupTest {

    @Test
    void startsAndAnswersOnTheConfiguredPort() throws Exception {
        System.setProperty("quarkus.http.port", "8091");
        ApplicationImpl application = new ApplicationImpl();
        application.start(new String[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8091/q/health/live").openConnection();
            assertTrue(connection.getResponseCode() > 0);
        } finally {
            application.stop();
        }
    }
}
