/*
 * Configures the Vert.x instance and publishes three values for later tasks. configureVertx
 * receives the Vert.x configuration, the ShutdownContext, an empty list and the executor that
 * ThreadPoolSetup stored as proxykey39, so that task must come first. Its result, proxykey53, is
 * read by the router, server and synthetic bean tasks. proxykey54 and proxykey55 become the two
 * EventLoopGroup beans in SyntheticBeansProcessor.initRuntime.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class VertxCoreProcessor$build_1776260624
        implements StartupTask {

    @Override
    public void deploy(StartupContext __context) {
        __context.setCurrentBuildStepName("VertxCoreProcessor.build");
        Object[] __objects = new Object[4];
        deploy_0(__context, __objects);
    }

    public void deploy_0(StartupContext __context, Object[] __objects) {
        __objects[1] = Config.VertxConfiguration;
        __objects[2] = new ArrayList();
        // Same list as slot 2, and it is still empty when passed on.
        __objects[3] = __objects[2];
        __objects[0] = new VertxCoreRecorder();
        __context.putValue("proxykey53", ((VertxCoreRecorder) __objects[0]).configureVertx((VertxConfiguration) __objects[1], LaunchMode.NORMAL, (ShutdownContext) __context.getValue("io.quarkus.runtime.ShutdownContext"), (List) __objects[3], (ExecutorService) __context.getValue("proxykey39")));
        __context.putValue("proxykey54", ((VertxCoreRecorder) __objects[0]).mainSupplier());
        __context.putValue("proxykey55", ((VertxCoreRecorder) __objects[0]).bossSupplier());
    }

}
