/*
 * Boots the service inside the test JVM through ApplicationImpl with fixed arguments on port 8091,
 * then checks it through HTTP and the Arc container. Requests go through ServiceProcessTest.send.
 * The tests cover the health JSON, synthetic beans, the OpenAPI document and Swagger UI, default
 * CORS behaviour and the 404 fallback.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.EventLoopGroup;
import io.quarkus.arc.Arc;
import io.quarkus.netty.MainEventLoopGroup;
import io.quarkus.runtime.annotations.CommandLineArguments;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.vertx.core.Vertx;
import io.vertx.core.impl.VertxInternal;

import java.net.http.HttpResponse;

import javax.enterprise.util.AnnotationLiteral;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the service in this JVM through ApplicationImpl, as Quarkus.run does. */
class StartupTest {

    static final String[] ARGS = { "--mode", "test" };
    static ApplicationImpl application;

    @BeforeAll
    static void start() {
        // Must be set before start so the server binds the same port that get targets.
        System.setProperty("quarkus.http.port", "8091");
        application = new ApplicationImpl();
        application.start(ARGS);
    }

    @AfterAll
    static void stop() {
        application.stop();
    }

    static HttpResponse<String> get(String path, String... headers) throws Exception {
        return ServiceProcessTest.send("http://localhost:8091" + path, headers);
    }

    @Test
    void healthIsComputedBySmallRyeHealth() throws Exception {
        HttpResponse<String> response = get("/q/health/ready");
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("content-type").orElse("").startsWith("application/json"));
        // Whitespace is removed so layout does not matter. The checks array must mention
        // GracefulShutdown.
        assertTrue(response.body().replaceAll("\\s", "").matches("\\{\"status\":\"UP\",\"checks\":\\[.*GracefulShutdown.*]}"),
                response.body());
    }

    @Test
    void syntheticBeansAreWhatTheStepsStored() {
        Vertx vertx = Arc.container().instance(Vertx.class).get();
        // The container's Vertx bean must be the very instance the recorder created, not a second
        // one.
        assertSame(VertxCoreRecorder.getVertx().get(), vertx);
        // The EventLoopGroup qualified with MainEventLoopGroup must be the event loop group of
        // that same Vertx.
        assertSame(((VertxInternal) vertx).getEventLoopGroup(),
                Arc.container().instance(EventLoopGroup.class, MainEventLoopGroup.Literal.INSTANCE).get());
        // The bean qualified with @CommandLineArguments is an Object holding the String[] given to
        // start.
        assertArrayEquals(ARGS, (String[]) Arc.container().instance(Object.class,
                new AnnotationLiteral<CommandLineArguments>() {
                }).get());
    }

    @Test
    void openApiDocumentIsServedAsYamlOrJson() throws Exception {
        HttpResponse<String> yaml = get("/swagger");
        assertEquals(200, yaml.statusCode());
        assertTrue(yaml.body().contains("openapi: 3."), yaml.body());
        // The format=json query switches the same document from YAML to JSON output.
        assertTrue(get("/swagger?format=json").body().contains("\"openapi\" : \"3."));
    }

    @Test
    void swaggerUiPointsAtTheDocument() throws Exception {
        // HttpClient does not follow redirects by default, so the 302 for the path without a
        // trailing slash is seen directly.
        assertEquals(302, get("/swagger-ui").statusCode());
        HttpResponse<String> page = get("/swagger-ui/");
        assertEquals(200, page.statusCode());
        // The page must load its spec from /swagger.
        assertTrue(page.body().contains("url: '/swagger'") && page.body().contains("var oar"), page.body());
        assertEquals(200, get("/swagger-ui/swagger-ui-bundle.js").statusCode());
    }

    @Test
    void corsIsOffByDefault() throws Exception {
        // No CORS properties are set in this JVM, so an Origin header gets no allow-origin reply.
        assertTrue(get("/q/health", "Origin", "http://example.test").headers().firstValue("access-control-allow-origin").isEmpty());
    }

    @Test
    void unknownPathsFallToTheJaxRsHandler() throws Exception {
        HttpResponse<String> response = get("/no/such/path");
        assertEquals(404, response.statusCode());
        // The 404 body must mention RESTEASY, which shows the JAX-RS handler answered rather than
        // the router.
        assertTrue(response.body().contains("RESTEASY"), response.body());
        assertEquals(404, get("/").statusCode());
    }
}
