/*
 * Runs the OIDC provider script and the service as separate JVMs, then checks over real HTTP how
 * the service treats bearer tokens, other credentials, CORS and shutdown. start launches a command
 * and polls its port until something accepts a connection, and service builds such a command for
 * ApplicationImpl from -D properties. startProviderAndService gets one token from the provider and
 * shares it with the tests. Every launched process is kept in PROCESSES so stop can destroy it.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the OIDC stand-in and the service as processes of their own, configured as a user would. */
class ServiceProcessTest {

    /**
     * Child JVMs get the test JVM's own class path, so they see the same classes and libraries.
     */
    static final String CLASS_PATH = System.getProperty("java.class.path");
    static final List<Process> PROCESSES = new ArrayList<>();
    static String token;

    static Process start(int port, String... command) throws Exception {
        PROCESSES.add(new ProcessBuilder(command).inheritIO().start());
        // Polls up to 300 times with 100 ms pauses, about 30 seconds, until a connect succeeds. A
        // process that never answers stays in PROCESSES and is still destroyed in stop.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return PROCESSES.get(PROCESSES.size() - 1);
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing answers on port " + port);
    }

    static Process service(int port, String... properties) throws Exception {
        // The port and each property become -D system properties placed before the main class
        // name, so the service reads them as configuration.
        List<String> command = new ArrayList<>(List.of("java", "-cp", CLASS_PATH, "-Dquarkus.http.port=" + port));
        for (String property : properties) {
            command.add("-D" + property);
        }
        command.add(ApplicationImpl.class.getName());
        return start(port, command.toArray(new String[0]));
    }

    static HttpResponse<String> send(String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        // Headers come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @BeforeAll
    static void startProviderAndService() throws Exception {
        start(8180, "java", "-cp", CLASS_PATH, "stubs/OidcStandIn.java");
        // Health paths require an authenticated caller, and CORS is allowed for a single origin.
        service(8092, "quarkus.http.auth.permission.health.paths=/q/health/*", "quarkus.http.auth.permission.health.policy=authenticated",
                "quarkus.http.cors=true", "quarkus.http.cors.origins=http://example.test");
        // Keeps only the access_token value from the provider's JSON. If the pattern does not
        // match, replaceAll returns the whole body unchanged.
        token = send("http://localhost:8180/oidc/token").body().replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
    }

    @AfterAll
    static void stop() {
        PROCESSES.forEach(Process::destroy);
    }

    @Test
    void bearerTokenOfTheProviderIsAccepted() throws Exception {
        assertEquals(200, send("http://localhost:8092/q/health", "Authorization", "Bearer " + token).statusCode());
    }

    @Test
    void missingMalformedForgedAndBasicCredentialsAreRefused() throws Exception {
        String[] parts = token.split("\\.");
        // Keeps the real header and signature but swaps in a different payload, so the signature
        // no longer covers the claims.
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"iss\":\"http://localhost:8180/oidc\",\"sub\":\"eve\"}".getBytes()) + "." + parts[2];
        assertEquals(401, send("http://localhost:8092/q/health").statusCode());
        for (String authorization : new String[] { "Bearer a.b.c", "Bearer " + forged, "Basic Ym9iOnB3" }) {
            assertEquals(401, send("http://localhost:8092/q/health", "Authorization", authorization).statusCode(), authorization);
        }
    }

    @Test
    void corsPreflightFromAnAllowedOrigin() throws Exception {
        HttpResponse<String> response = send("http://localhost:8092/q/health", "Origin", "http://example.test",
                "Access-Control-Request-Method", "GET");
        assertEquals("http://example.test", response.headers().firstValue("access-control-allow-origin").orElse(null));
    }

    @Test
    void sigtermDrainsRequestsAndExitsWithZero() throws Exception {
        // a provider that accepts but never answers holds the first bearer request open
        Process service = service(8093, "quarkus.shutdown.timeout=20", "quarkus.oidc.auth-server-url=http://localhost:8194/oidc");
        // The listener is bound to the port the service uses as its OIDC server. It accepts
        // connections but never writes a reply.
        try (ServerSocket silentProvider = new ServerSocket(8194)) {
            // If the service never connects, accept fails after 20 seconds rather than blocking
            // the test forever.
            silentProvider.setSoTimeout(20000);
            // The response is not awaited, so the request stays in flight while the service waits
            // on the provider.
            HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:8093/")).header("Authorization",
                    "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString());
            // accept returns only once the service has called the provider, so a request is known
            // to be open before shutdown starts.
            try (Socket held = silentProvider.accept()) {
                service.destroy();
                // Gives the service time to begin shutting down before readiness is checked.
                Thread.sleep(500);
                // While draining, readiness must report 503 even though the process still answers.
                assertEquals(503, send("http://localhost:8093/q/health/ready").statusCode());
            }
        }
        // Both sockets are closed by now, which releases the held request. The exit code must then
        // be 0 within the 20-second shutdown timeout.
        assertEquals(0, service.waitFor());
    }
}
