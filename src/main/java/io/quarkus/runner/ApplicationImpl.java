/*
 * Starts the application: main hands control to Quarkus.run, which calls doStart, and runSteps
 * then fills the static config roots, sets up logging and walks the start-up steps one after
 * another. Each step reads values from the shared StartupContext under string keys and stores its
 * own results there. So every putValue has to come before the deploy call of the step that reads
 * it, and a value a step stores can only be read after that step has run. The HTTP socket is
 * opened last, once every handler it routes to has been stored, and doStop closes the same
 * context.
 */
package io.quarkus.runner;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.bootstrap.runner.Timing;
import io.quarkus.deployment.steps.SyntheticBeansProcessor$initRuntime_975230615;
import io.quarkus.deployment.steps.SyntheticBeansProcessor$initStatic1190120725;
import io.quarkus.deployment.steps.ThreadPoolSetup$createExecutor_1937095500;
import io.quarkus.deployment.steps.VertxCoreProcessor$build_1776260624;
import io.quarkus.deployment.steps.VertxHttpProcessor$bodyHandler1204734842;
import io.quarkus.deployment.steps.VertxHttpProcessor$finalizeRouter748574549;
import io.quarkus.deployment.steps.VertxHttpProcessor$initializeRouter1092737031;
import io.quarkus.deployment.steps.VertxHttpProcessor$openSocket_2064782366;
import io.quarkus.deployment.steps.VertxHttpProcessor$preinitializeRouter_1141331088;
import io.quarkus.jackson.runtime.JacksonRecorder;
import io.quarkus.oidc.runtime.OidcRecorder;
import io.quarkus.resteasy.runtime.standalone.ResteasyStandaloneRecorder;
import io.quarkus.runtime.Application;
import io.quarkus.runtime.BlockingOperationRecorder;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.Quarkus;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.configuration.QuarkusConfigFactory;
import io.quarkus.runtime.generated.Config;
import io.quarkus.runtime.logging.LoggingSetupRecorder;
import io.quarkus.runtime.shutdown.ShutdownListener;
import io.quarkus.runtime.shutdown.ShutdownRecorder;
import io.quarkus.smallrye.context.runtime.SmallRyeContextPropagationRecorder;
import io.quarkus.smallrye.health.runtime.ShutdownReadinessListener;
import io.quarkus.smallrye.openapi.runtime.OpenApiRecorder;
import io.quarkus.smallrye.reactivemessaging.runtime.SmallRyeReactiveMessagingRecorder;
import io.quarkus.swaggerui.runtime.SwaggerUiRecorder;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.http.runtime.StaticResourcesRecorder;
import io.quarkus.vertx.http.runtime.cors.CORSRecorder;
import io.quarkus.vertx.http.runtime.security.AuthenticatedHttpSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.DenySecurityPolicy;
import io.quarkus.vertx.http.runtime.security.HttpSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.HttpSecurityRecorder;
import io.quarkus.vertx.http.runtime.security.PermitSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.RolesAllowedHttpSecurityPolicy;
import io.vertx.core.Vertx;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.stream.Stream;

import sun.misc.Signal;

import org.eclipse.microprofile.config.spi.ConfigProviderResolver;
import org.jboss.resteasy.core.ResteasyDeploymentImpl;

/**
 * The application Quarkus.run loads by name: it reads the configuration, stores in one
 * StartupContext what the nine start-up steps read, and runs the steps in the order their keys need.
 */
public class ApplicationImpl extends Application {

    /**
     * Set by runSteps and closed by doStop, so it is null until a start has run; it carries the
     * values the steps pass to one another.
     */
    private StartupContext context;

    public ApplicationImpl() {
        super(false);
    }

    public static void main(String[] args) {
        // SIGTERM asks for the same orderly stop as Quarkus.asyncExit, which exits with code 0
        Signal.handle(new Signal("TERM"), signal -> Quarkus.asyncExit());
        Quarkus.run(args);
    }

    @Override
    protected void doStart(String[] args) {
        try {
            runSteps(args);
        } catch (Exception e) {
            // doStart may not throw checked exceptions, so they are wrapped in
            // IllegalStateException, while runtime exceptions pass through and keep their type.
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    private void runSteps(String[] args) throws Exception {
        // Marks the start time that printStartupTime reports at the end of runSteps.
        Timing.staticInitStarted(false);
        // Config.init fills the static roots that every later call reads, and all of them are null
        // before it, so it must come before logging and before any step.
        QuarkusConfigFactory.setConfig(Config.init());
        // drop a configuration read before this one, so that every reader gets the one just set
        ConfigProviderResolver.instance().releaseConfig(ConfigProviderResolver.instance().getConfig());
        // Logging reads three of those roots and is set up with no extra handlers, before any step
        // can log.
        new LoggingSetupRecorder().initializeLogging(Config.LogConfig, Config.LogBuildTimeConfig,
                Config.ConsoleRuntimeConfig, false, null, List.of(), List.of(), List.of(),
                new RuntimeValue<>(Optional.empty()), LaunchMode.NORMAL);
        context = new StartupContext();
        context.setCommandLineArguments(args);
        // The StartupContext keeps its own ShutdownContext under this class name; the recorders
        // given it register the tasks that close() in doStop runs.
        ShutdownContext shutdown = (ShutdownContext) context.getValue(ShutdownContext.class.getName());

        // Both values are stored before the static-init synthetic-bean step, which reads them from
        // the context to back its beans.
        context.putValue("proxykey116", new SmallRyeReactiveMessagingRecorder().createContext(List.of(), List.of(), List.of(), List.of()));
        context.putValue("proxykey74", new JacksonRecorder().jacksonConfigSupport(Config.JacksonBuildTimeConfig));
        new SyntheticBeansProcessor$initStatic1190120725().deploy(context);
        // the built-in HTTP security policies and the configured role policies, by name
        Map<String, Supplier<HttpSecurityPolicy>> policies = new HashMap<>(Map.of("deny", () -> DenySecurityPolicy.INSTANCE,
                "permit", PermitSecurityPolicy::new, "authenticated", AuthenticatedHttpSecurityPolicy::new));
        // A HashMap copy is needed because Map.of is immutable. A role policy that reuses a
        // built-in name such as deny replaces it. Each supplier makes a new policy per call,
        // except deny, which hands out one shared instance.
        Config.HttpBuildTimeConfig.auth.rolePolicy.forEach((name, policy) -> policies.put(name, () -> new RolesAllowedHttpSecurityPolicy(policy.rolesAllowed)));
        ArcRecorder arc = new ArcRecorder();
        HttpSecurityRecorder security = new HttpSecurityRecorder();
        // arc.getContainer is given the shutdown context, and the permission set-up is passed as
        // the one listener run once the container is initialised; the resulting container is
        // stored for later steps.
        context.putValue("proxykey124", arc.initBeanContainer(arc.getContainer(shutdown),
                List.of(security.initPermissions(Config.HttpBuildTimeConfig, policies))));
        new VertxHttpProcessor$bodyHandler1204734842().deploy(context);

        VertxCoreRecorder vertx = new VertxCoreRecorder();
        // Registers the Vert.x detector with blocking-operation control before any Vert.x instance
        // or executor is built.
        new BlockingOperationRecorder().control(List.of(vertx.detector()));
        // These three values are read by the executor and Vert.x core steps that follow, so they
        // must be in the context first.
        context.putValue("proxykey26", vertx.createThreadFactory(LaunchMode.NORMAL));
        context.putValue("proxykey34", vertx.executionContextHandler());
        context.putValue("proxykey36", vertx.calculateEventLoopThreads(Config.VertxConfiguration));
        new ThreadPoolSetup$createExecutor_1937095500().deploy(context);
        // The executor step stored its pool under this key, and the cast fails if anything else is
        // there; the same pool is reused for context propagation and RESTEasy below.
        ExecutorService executor = (ExecutorService) context.getValue("proxykey39");
        new VertxCoreProcessor$build_1776260624().deploy(context);
        // The Vert.x core step stored a supplier rather than the instance, and OIDC and RESTEasy
        // take the supplier as it is.
        Supplier<Vertx> vertxSupplier = (Supplier<Vertx>) context.getValue("proxykey53");
        new VertxHttpProcessor$preinitializeRouter_1141331088().deploy(context);

        // The managed executor, the basic-auth value, the OIDC set-up and the token cache are all
        // stored before the run-time synthetic-bean step reads them.
        context.putValue("proxykey48", new SmallRyeContextPropagationRecorder().initializeManagedExecutor(executor));
        context.putValue("proxykey50", security.setupBasicAuth(Config.HttpBuildTimeConfig));
        OidcRecorder oidc = new OidcRecorder();
        context.putValue("proxykey63", oidc.setup(Config.OidcConfig, vertxSupplier, Config.TlsConfig));
        context.putValue("proxykey65", oidc.setupTokenCache(Config.OidcConfig, vertxSupplier));
        // After this step, the OASFilter bean's supplier is added under the id registerSynthetic
        // derives for it: the class name with dots turned to underscores, then the hash of its
        // empty qualifier list.
        new SyntheticBeansProcessor$initRuntime_975230615().deploy(context);
        // no security scheme is added to the OpenAPI document automatically
        arc.initRuntimeSupplierBeans(Map.of("org_eclipse_microprofile_openapi_OASFilter_97d170e1550eee4afc0af065b78cda302a97674c",
                new OpenApiRecorder().autoSecurityFilterSupplier(null)));

        // The UI handler reads the files BuildGenerator copied to SWAGGER_UI and serves them under
        // /swagger-ui, the path that index.html's OAuth2 redirect points to.
        context.putValue("proxykey61", new SwaggerUiRecorder().handler(BuildGenerator.SWAGGER_UI, "/swagger-ui", Config.SwaggerUiRuntimeConfig));
        context.putValue("proxykey81", new OpenApiRecorder().handler(Config.OpenApiRuntimeConfig, Config.HttpConfiguration_2));
        ResteasyStandaloneRecorder resteasy = new ResteasyStandaloneRecorder();
        // The RESTEasy deployment gets its static set-up at root path / before start registers
        // with the shutdown context; only then is the Vert.x request handler made from it.
        resteasy.staticInit(new ResteasyDeploymentImpl(), "/");
        resteasy.start(shutdown, false);
        context.putValue("proxykey133", resteasy.vertxRequestHandler(vertxSupplier, executor, Config.HttpConfiguration_2, Config.ResteasyVertxConfig));
        // The router step picks up the handlers stored above, so it comes after all of them.
        new VertxHttpProcessor$initializeRouter1092737031().deploy(context);

        // The proactive flag from the build-time HTTP config is passed through; these handlers and
        // CORS are stored before finalizeRouter, which reads them.
        context.putValue("proxykey42", security.authenticationMechanismHandler(Config.HttpBuildTimeConfig.auth.proactive));
        context.putValue("proxykey43", security.permissionCheckHandler());
        context.putValue("proxykey28", new CORSRecorder().corsHandler(Config.HttpConfiguration_2));
        StaticResourcesRecorder staticResources = new StaticResourcesRecorder();
        // staticInit takes the set of served paths from staticResourcePaths, and start then builds
        // the handler stored for the router.
        staticResources.staticInit(staticResourcePaths());
        context.putValue("proxykey128", staticResources.start());
        new VertxHttpProcessor$finalizeRouter748574549().deploy(context);
        // The socket opens only after the router is final, so no request arrives before its
        // handlers are in place.
        new VertxHttpProcessor$openSocket_2064782366().deploy(context);
        // The listener stored by an earlier step and a readiness listener are both handed to the
        // shutdown recorder, together with the shutdown settings.
        new ShutdownRecorder().setListeners(List.of((ShutdownListener) context.getValue("proxykey137"),
                new ShutdownReadinessListener()), Config.ShutdownConfig);
        // Logs the time since the mark set by staticInitStarted, under the name getName returns.
        Timing.printStartupTime(getName(), "1.0", "2.3.1.Final", "", "prod", false, false);
    }

    /** The files under META-INF/resources on the class path, as the paths they are served under. */
    static Set<String> staticResourcePaths() throws Exception {
        Set<String> paths = new TreeSet<>();
        // Each class path entry that holds the folder yields one URL, whether a directory or a
        // jar. The TreeSet sorts the paths and merges any found in more than one entry, and no
        // entry at all gives an empty set.
        for (URL url : Collections.list(ApplicationImpl.class.getClassLoader().getResources(StaticResourcesRecorder.META_INF_RESOURCES))) {
            URI uri = url.toURI();
            // A jar URL is opened as a zip file system so Files.walk can read inside it; a
            // directory URL maps straight to a Path.
            Path root = uri.getScheme().equals("jar")
                    ? FileSystems.newFileSystem(uri, Map.of()).getPath(StaticResourcesRecorder.META_INF_RESOURCES)
                    : Path.of(uri);
            try (Stream<Path> files = Files.walk(root)) {
                // Each path is made relative to the folder and given a leading slash, with
                // backslashes turned to slashes for Windows separators;
                // META-INF/resources/css/app.css becomes /css/app.css.
                files.filter(Files::isRegularFile).forEach(file -> paths.add("/" + root.relativize(file).toString().replace('\\', '/')));
            }
        }
        return paths;
    }

    @Override
    protected void doStop() {
        // Closing the context runs the shutdown tasks the recorders registered during start.
        context.close();
        Timing.printStopTime(getName(), false);
    }

    @Override
    public String getName() {
        // This name appears in the start-up and stop log lines.
        return "startup-steps";
    }
}
