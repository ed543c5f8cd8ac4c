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

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.inject.Singleton;

import org.jboss.jandex.AnnotationInstance;
import org.jboss.jandex.ArrayType;
import org.jboss.jandex.DotName;
import org.jboss.jandex.Index;
import org.jboss.jandex.Indexer;
import org.jboss.jandex.Type;

/**
 * Build-time step (run by Maven after compiling, with arc-processor on its class path only): writes
 * the ArC bean classes and their ComponentsProvider service file into the class output given as the
 * first argument.
 */
public class BeanGenerator {

    /** The library beans the steps, their handlers and the filters look up, as their extensions register them. */
    static final String[] BEANS = {
            "io.quarkus.vertx.http.runtime.CurrentVertxRequest",
            "io.quarkus.vertx.http.runtime.CurrentRequestProducer",
            "io.quarkus.vertx.runtime.VertxProducer",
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

    /** The synthetic beans the supplier maps of the two SyntheticBeansProcessor steps feed: class, qualifier, array type. */
    static final String[][] SYNTHETIC = {
            { "io.vertx.core.Vertx" },
            { "io.vertx.ext.web.Router" },
            { "io.vertx.mutiny.ext.web.Router" },
            { "io.netty.channel.EventLoopGroup", "io.quarkus.netty.MainEventLoopGroup" },
            { "io.netty.channel.EventLoopGroup", "io.quarkus.netty.BossEventLoopGroup" },
            { "io.smallrye.context.SmallRyeManagedExecutor" },
            { "io.quarkus.vertx.http.runtime.security.BasicAuthenticationMechanism" },
            { "io.quarkus.oidc.runtime.TenantConfigBean" },
            { "io.quarkus.oidc.runtime.DefaultTokenIntrospectionUserInfoCache" },
            { "io.quarkus.smallrye.reactivemessaging.runtime.SmallRyeReactiveMessagingRecorder$SmallRyeReactiveMessagingContext" },
            { "io.quarkus.jackson.runtime.JacksonConfigSupport" },
            { "java.lang.Object", "io.quarkus.runtime.annotations.CommandLineArguments", "java.lang.String" },
    };

    public static void main(String[] args) throws Exception {
        Path output = Path.of(args[0]);
        ClassLoader loader = BeanGenerator.class.getClassLoader();
        Indexer indexer = new Indexer();
        for (String bean : BEANS) {
            try (InputStream in = loader.getResourceAsStream(bean.replace('.', '/') + ".class")) {
                indexer.index(in);
            }
        }
        Index index = indexer.complete();
        BeanProcessor.builder()
                .setApplicationIndex(index)
                .setBeanArchiveIndex(BeanArchives.buildBeanArchiveIndex(loader, new HashMap<>(), index))
                .addBeanRegistrar(BeanGenerator::registerSynthetic)
                .setOutput(resource -> {
                    Path file = output.resolve(resource.getType() == ResourceOutput.Resource.Type.SERVICE_PROVIDER
                            ? "META-INF/services/" + resource.getName()
                            : resource.getName() + ".class");
                    Files.createDirectories(file.getParent());
                    Files.write(file, resource.getData());
                })
                .build().process();
    }

    /** Each synthetic bean returns what its step stored: {@code ArcRecorder.supplierMap.get(id).get()}. */
    static void registerSynthetic(BeanRegistrar.RegistrationContext context) {
        for (String[] bean : SYNTHETIC) {
            BeanConfigurator<Object> configurator = context.configure(DotName.createSimple(bean[0]));
            String qualifiers = "[]";
            if (bean.length > 1) {
                AnnotationInstance qualifier = AnnotationInstance.create(DotName.createSimple(bean[1]), null, List.of());
                configurator.addQualifier(qualifier);
                qualifiers = "[" + qualifier + "]";
            }
            configurator.addType(DotName.createSimple(bean[0]));
            if (bean.length > 2) {
                configurator.addType(ArrayType.create(Type.create(DotName.createSimple(bean[2]), Type.Kind.CLASS), 1));
            }
            String id = bean[0].replace('.', '_') + "_" + sha1(qualifiers);
            configurator.scope(Singleton.class).unremovable().creator(method -> {
                ResultHandle map = method.readStaticField(FieldDescriptor.of(ArcRecorder.class, "supplierMap", Map.class));
                ResultHandle supplier = method.invokeInterfaceMethod(MethodDescriptor.ofMethod(Map.class, "get", Object.class, Object.class), map, method.load(id));
                method.returnValue(method.invokeInterfaceMethod(MethodDescriptor.ofMethod(Supplier.class, "get", Object.class), supplier));
            }).done();
        }
    }

    static String sha1(String value) throws IllegalStateException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
