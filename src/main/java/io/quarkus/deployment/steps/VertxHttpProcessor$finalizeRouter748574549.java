/*
 * Completes HTTP routing setup in three steps. It first creates a graceful shutdown handler and
 * stores it as proxykey137. It then mounts the router that initializeRouter stored as proxykey135
 * onto the main router proxykey68 with the prefix "/q/". Finally it calls finalizeRouter with
 * three filters, the bean container, the Vert.x supplier proxykey53, both routers from
 * preinitializeRouter, configuration objects and the executor proxykey39. Every one of those keys
 * is read here, so the tasks that store them must already have run.
 */
package io.quarkus.deployment.steps;

import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.LiveReloadConfig;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.quarkus.vertx.http.runtime.filters.Filters;
import io.quarkus.vertx.http.runtime.filters.GracefulShutdownFilter;
import io.vertx.core.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class VertxHttpProcessor$finalizeRouter748574549
        implements StartupTask {

    @Override
    public void deploy(StartupContext __context) {
        __context.setCurrentBuildStepName("VertxHttpProcessor.finalizeRouter");
        Object[] __objects = new Object[13];
        deploy_0(__context, __objects);
    }

    public void deploy_0(StartupContext __context, Object[] __objects) {
        __objects[0] = new VertxHttpRecorder();
        // This must be stored before finalizeRouter is called, because the last call reads it back
        // from proxykey137 as a GracefulShutdownFilter.
        __context.putValue("proxykey137", ((VertxHttpRecorder) __objects[0]).createGracefulShutdownHandler());
        ((VertxHttpRecorder) __objects[0]).mountFrameworkRouter((RuntimeValue) __context.getValue("proxykey68"), (RuntimeValue) __context.getValue("proxykey135"), "/q/");
        // A capacity of 3 matches the three filters added below.
        __objects[7] = new ArrayList(3);
        __objects[1] = new Filters.SimpleFilter();
        ((Filters.SimpleFilter) __objects[1]).setHandler((Handler) __context.getValue("proxykey42"));
        ((Filters.SimpleFilter) __objects[1]).setPriority(200);
        __objects[2] = __objects[1];
        __objects[3] = new Filters.SimpleFilter();
        ((Filters.SimpleFilter) __objects[3]).setHandler((Handler) __context.getValue("proxykey43"));
        ((Filters.SimpleFilter) __objects[3]).setPriority(100);
        __objects[4] = __objects[3];
        __objects[5] = new Filters.SimpleFilter();
        ((Filters.SimpleFilter) __objects[5]).setHandler((Handler) __context.getValue("proxykey28"));
        ((Filters.SimpleFilter) __objects[5]).setPriority(300);
        __objects[6] = __objects[5];
        ((Collection) __objects[7]).add(__objects[2]);
        ((Collection) __objects[7]).add(__objects[4]);
        ((Collection) __objects[7]).add(__objects[6]);
        __objects[8] = __objects[7];
        __objects[9] = Config.LiveReloadConfig_2;
        // No value is supplied for this Optional parameter.
        __objects[10] = Optional.empty();
        __objects[11] = Config.HttpConfiguration_2;
        __objects[12] = Config.ShutdownConfig;
        ((VertxHttpRecorder) __objects[0]).finalizeRouter((BeanContainer) __context.getValue("proxykey124"), (Consumer) __context.getValue("proxykey128"), (List) __objects[8], (Supplier) __context.getValue("proxykey53"), (LiveReloadConfig) __objects[9], (Optional) __objects[10], (RuntimeValue) __context.getValue("proxykey68"), (RuntimeValue) __context.getValue("proxykey70"), "/", LaunchMode.NORMAL, false, null, (HttpConfiguration) __objects[11], (GracefulShutdownFilter) __context.getValue("proxykey137"), (ShutdownConfig) __objects[12], (Executor) __context.getValue("proxykey39"));
    }

}
