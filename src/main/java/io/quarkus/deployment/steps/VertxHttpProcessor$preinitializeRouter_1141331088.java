/*
 * Creates the main Vert.x router from the Vert.x supplier proxykey53 and stores it as proxykey68,
 * then builds a Mutiny router over it and stores that as proxykey70. The order matters because
 * createMutinyRouter reads the proxykey68 value just stored. The initializeRouter, finalizeRouter
 * and SyntheticBeansProcessor.initRuntime tasks read both keys, so this task must run before them.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;

import java.util.function.Supplier;

public class VertxHttpProcessor$preinitializeRouter_1141331088
        implements StartupTask {

    @Override
    public void deploy(StartupContext __context) {
        __context.setCurrentBuildStepName("VertxHttpProcessor.preinitializeRouter");
        Object[] __objects = new Object[1];
        deploy_0(__context, __objects);
    }

    public void deploy_0(StartupContext __context, Object[] __objects) {
        __objects[0] = new VertxHttpRecorder();
        __context.putValue("proxykey68", ((VertxHttpRecorder) __objects[0]).initializeRouter((Supplier) __context.getValue("proxykey53")));
        __context.putValue("proxykey70", ((VertxHttpRecorder) __objects[0]).createMutinyRouter((RuntimeValue) __context.getValue("proxykey68")));
    }

}
