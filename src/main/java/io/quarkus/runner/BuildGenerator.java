/*
 * Runs once after compilation with the class output folder as its only argument, which it both
 * reads and writes. It first indexes the compiled application classes and turns their annotations
 * into an OpenAPI document, written once per serialization format. Then it copies the Swagger UI
 * assets out of their jar and adds an index.html that points at the document. Last it indexes only
 * the library classes named in BEANS and runs the ArC bean processor over them, with
 * registerSynthetic adding one supplier-backed bean per SYNTHETIC row and every output file going
 * through write.
 */
package io.quarkus.runner;

import io.quarkus.arc.processor.BeanArchives;
import io.quarkus.arc.processor.BeanConfigurator;
import io.quarkus.arc.processor.BeanProcessor;
import io.quarkus.arc.processor.BeanRegistrar;
import io.quarkus.arc.processor.ResourceOutput;
import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.gizmo.FieldDescriptor;
import io.quarkus.gizmo.MethodDescriptor;
import io.quarkus.gizmo.ResultHandle;
import io.quarkus.runtime.util.HashUtil;

import io.quarkus.smallrye.openapi.runtime.OpenApiConstants;
import io.smallrye.openapi.api.OpenApiConfig;
import io.smallrye.openapi.api.OpenApiConfigImpl;
import io.smallrye.openapi.api.OpenApiDocument;
import io.smallrye.openapi.runtime.OpenApiProcessor;
import io.smallrye.openapi.runtime.io.Format;
import io.smallrye.openapi.runtime.io.OpenApiSerializer;
import io.smallrye.openapi.ui.IndexHtmlCreator;
import io.smallrye.openapi.ui.Option;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Singleton;

import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.jandex.AnnotationInstance;
import org.jboss.jandex.ArrayType;
import org.jboss.jandex.DotName;
import org.jboss.jandex.Index;
import org.jboss.jandex.Indexer;
import org.jboss.jandex.Type;

/**
 * Build-time step (run by Maven after compiling, with arc-processor and the OpenAPI scanner and UI on
 * its class path only): writes into the class output given as the first argument the OpenAPI document
 * of the application's classes, the Swagger UI files, and the ArC bean classes with their
 * ComponentsProvider service file.
 */
public class BuildGenerator {

    /** Where the Swagger UI files stand on the class path, as the UI handler is given it. */
    public static final String SWAGGER_UI = "META-INF/swagger-ui-files";

    /**
     * Named once here because it is both indexed as a bean and singled out by the annotation
     * transformer.
     */
    static final String OPENAPI_SERVICE = "io.quarkus.smallrye.openapi.runtime.OpenApiDocumentService";

    /** The library beans the steps, their handlers and the filters look up, as their extensions register them. */
    static final String[] BEANS = {
            "io.quarkus.vertx.http.runtime.CurrentVertxRequest",
            "io.quarkus.vertx.http.runtime.CurrentRequestProducer",
            "io.quarkus.vertx.runtime.VertxProducer",
            "io.quarkus.jackson.runtime.ObjectMapperProducer",
            "io.smallrye.config.inject.ConfigProducer",
            "io.quarkus.smallrye.context.runtime.SmallRyeContextPropagationProvider",
            "io.smallrye.health.SmallRyeHealthReporter",
            "io.smallrye.health.registry.LivenessHealthRegistry",
            "io.smallrye.health.registry.ReadinessHealthRegistry",
            "io.smallrye.health.registry.WellnessHealthRegistry",
            "io.smallrye.health.registry.StartupHealthRegistry",
            "io.quarkus.smallrye.health.runtime.QuarkusAsyncHealthCheckFactory",
            "io.quarkus.smallrye.health.runtime.ShutdownReadinessCheck",
            "io.quarkus.vertx.http.runtime.security.HttpAuthenticator",
            "io.quarkus.vertx.http.runtime.security.HttpAuthorizer",
            "io.quarkus.vertx.http.runtime.security.PathMatchingHttpSecurityPolicy",
            "io.quarkus.security.runtime.IdentityProviderManagerCreator",
            "io.quarkus.security.runtime.SecurityIdentityAssociation",
            "io.quarkus.security.runtime.SecurityIdentityProxy",
            "io.quarkus.security.spi.runtime.AuthorizationController",
            "io.quarkus.oidc.runtime.OidcAuthenticationMechanism",
            "io.quarkus.oidc.runtime.OidcIdentityProvider",
            "io.quarkus.oidc.runtime.DefaultTenantConfigResolver",
            "io.quarkus.oidc.runtime.DefaultTokenStateManager",
            "io.quarkus.oidc.runtime.OidcJsonWebTokenProducer",
            "io.quarkus.oidc.runtime.OidcTokenCredentialProducer",
            OPENAPI_SERVICE,
            // qualifiers
            "org.eclipse.microprofile.config.inject.ConfigProperty",
            "org.eclipse.microprofile.health.Liveness",
            "org.eclipse.microprofile.health.Readiness",
            "org.eclipse.microprofile.health.Startup",
            "io.smallrye.health.api.Wellness",
            "io.smallrye.health.api.HealthGroup",
            "io.quarkus.netty.MainEventLoopGroup",
            "io.quarkus.netty.BossEventLoopGroup",
            "io.quarkus.runtime.annotations.CommandLineArguments",
    };

    /** The synthetic beans the supplier maps of the two SyntheticBeansProcessor steps feed: class, qualifier, another type. */
    static final String[][] SYNTHETIC = {
            { "io.vertx.core.Vertx" },
            { "io.vertx.ext.web.Router" },
            { "io.vertx.mutiny.ext.web.Router" },
            { "io.netty.channel.EventLoopGroup", "io.quarkus.netty.MainEventLoopGroup" },
            { "io.netty.channel.EventLoopGroup", "io.quarkus.netty.BossEventLoopGroup" },
            { "io.smallrye.context.SmallRyeManagedExecutor" },
            { "io.quarkus.vertx.http.runtime.security.BasicAuthenticationMechanism", "", "io.quarkus.vertx.http.runtime.security.HttpAuthenticationMechanism" },
            { "io.quarkus.oidc.runtime.TenantConfigBean" },
            { "io.quarkus.oidc.runtime.DefaultTokenIntrospectionUserInfoCache" },
            { "io.quarkus.smallrye.reactivemessaging.runtime.SmallRyeReactiveMessagingRecorder$SmallRyeReactiveMessagingContext" },
            { "io.quarkus.jackson.runtime.JacksonConfigSupport" },
            { "java.lang.Object", "io.quarkus.runtime.annotations.CommandLineArguments", "java.lang.String[]" },
            // fed by the start, as the OpenAPI extension does
            { "org.eclipse.microprofile.openapi.OASFilter" },
    };

    /**
     * args[0] must name the folder; the scan of its .class files runs before anything is written
     * into it.
     */
    public static void main(String[] args) throws Exception {
        Path output = Path.of(args[0]);
        ClassLoader loader = BuildGenerator.class.getClassLoader();
        Indexer application = new Indexer();
        try (Stream<Path> files = Files.walk(output)) {
            // The stream is turned into an Iterable so the loop body can throw the IOException of
            // index, which a forEach lambda could not.
            for (Path file : (Iterable<Path>) files.filter(file -> file.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    application.index(in);
                }
            }
        }
        // The OpenAPI settings come from the MicroProfile config found on the build's class path.
        OpenApiConfig config = new OpenApiConfigImpl(ConfigProvider.getConfig());
        OpenApiDocument document = OpenApiDocument.INSTANCE;
        // OpenApiDocument is a shared singleton, so it is reset first; config and model must be
        // set before initialize builds the document that get returns.
        document.reset();
        document.config(config);
        document.modelFromAnnotations(OpenApiProcessor.modelFromAnnotations(config, loader, application.complete()));
        document.initialize();
        // Writes one file per Format value, named by appending the format's string form to the
        // base name, each as UTF-8.
        for (Format format : Format.values()) {
            write(output.resolve(OpenApiConstants.BASE_NAME + format), OpenApiSerializer.serialize(document.get(), format).getBytes(StandardCharsets.UTF_8));
        }

        Path ui = output.resolve(SWAGGER_UI);
        // The UI folder is read from inside the jar that holds it, opened as a zip file system, so
        // the resource has to sit in a jar. Only the folder's top level is listed, and each entry
        // keeps its file name.
        try (FileSystem jar = FileSystems.newFileSystem(loader.getResource("META-INF/resources/openapi-ui").toURI(), Map.of());
                Stream<Path> files = Files.list(jar.getPath("META-INF/resources/openapi-ui"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                write(ui.resolve(file.getFileName().toString()), Files.readAllBytes(file));
            }
        }
        // The generated index.html loads the document from /swagger and sends OAuth2 redirects to
        // the page under /swagger-ui, where ApplicationImpl serves the UI.
        write(ui.resolve("index.html"), IndexHtmlCreator.createIndexHtml(new HashMap<>(Map.of(Option.url, "/swagger",
                Option.oauth2RedirectUrl, "/swagger-ui/oauth2-redirect.html"))));

        // This index is separate from the application's and holds only the BEANS classes, each
        // read from the class path, so every name must resolve there.
        Indexer indexer = new Indexer();
        for (String bean : BEANS) {
            try (InputStream in = loader.getResourceAsStream(bean.replace('.', '/') + ".class")) {
                indexer.index(in);
            }
        }
        Index index = indexer.complete();
        // The bean archive index is built from those classes and the registrar adds the synthetic
        // beans. Each output resource is written under the folder: service-provider files under
        // META-INF/services, the rest as class files by their name.
        BeanProcessor.builder()
                .setApplicationIndex(index)
                .setBeanArchiveIndex(BeanArchives.buildBeanArchiveIndex(loader, new HashMap<>(), index))
                .addBeanRegistrar(BuildGenerator::registerSynthetic)
                // its constructor takes parameters, so it is served without a client proxy
                .addAnnotationTransformer(context -> {
                    // Replaces every annotation on the service class with @Singleton alone; other
                    // classes are left as they are.
                    if (context.isClass() && context.getTarget().asClass().name().toString().equals(OPENAPI_SERVICE)) {
                        context.transform().removeAll().add(Singleton.class).done();
                    }
                })
                .setOutput(resource -> write(output.resolve(resource.getType() == ResourceOutput.Resource.Type.SERVICE_PROVIDER
                        ? "META-INF/services/" + resource.getName()
                        : resource.getName() + ".class"), resource.getData()))
                .build().process();
    }

    /** Each synthetic bean returns what its step stored: {@code ArcRecorder.supplierMap.get(id).get()}. */
    static void registerSynthetic(BeanRegistrar.RegistrationContext context) {
        // Each row gives the bean class, then optionally a qualifier, which is empty for none, and
        // one extra bean type.
        for (String[] bean : SYNTHETIC) {
            BeanConfigurator<Object> configurator = context.configure(DotName.createSimple(bean[0]));
            // With no qualifier the hashed text is []; with one, it is that annotation's text in
            // brackets, so the id depends on the qualifier exactly as written.
            String qualifiers = "[]";
            if (bean.length > 1 && !bean[1].isEmpty()) {
                // The qualifier is built with no target and no member values.
                AnnotationInstance qualifier = AnnotationInstance.create(DotName.createSimple(bean[1]), null, List.of());
                configurator.addQualifier(qualifier);
                qualifiers = "[" + qualifier + "]";
            }
            // The class itself is added as a bean type explicitly, alongside the optional extra
            // type.
            configurator.addType(DotName.createSimple(bean[0]));
            if (bean.length > 2) {
                // A trailing [] marks an array: java.lang.String[] becomes the class type
                // java.lang.String wrapped in a one-dimensional array type.
                Type type = Type.create(DotName.createSimple(bean[2].replace("[]", "")), Type.Kind.CLASS);
                configurator.addType(bean[2].endsWith("[]") ? ArrayType.create(type, 1) : type);
            }
            // For io.vertx.core.Vertx with no qualifier the id is io_vertx_core_Vertx_ followed by
            // the SHA-1 of []; the step that stores the supplier must use the same id.
            String id = bean[0].replace('.', '_') + "_" + HashUtil.sha1(qualifiers);
            // Unremovable keeps ArC from dropping beans that no injection point uses. The
            // creator's bytecode reads the static supplierMap, looks up the id and returns what
            // that supplier gives, so an id missing from the map makes the bean's creation fail.
            configurator.scope(Singleton.class).unremovable().creator(method -> {
                ResultHandle map = method.readStaticField(FieldDescriptor.of(ArcRecorder.class, "supplierMap", Map.class));
                ResultHandle supplier = method.invokeInterfaceMethod(MethodDescriptor.ofMethod(Map.class, "get", Object.class, Object.class), map, method.load(id));
                method.returnValue(method.invokeInterfaceMethod(MethodDescriptor.ofMethod(Supplier.class, "get", Object.class), supplier));
            }).done();
        }
    }

    static void write(Path file, byte[] data) throws IOException {
        // Parent folders are created first, and an existing file is overwritten.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
