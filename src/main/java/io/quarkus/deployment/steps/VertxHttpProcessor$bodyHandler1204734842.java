/*
 * Builds the HTTP request body handler from the runtime HttpConfiguration and stores it in the
 * context under proxykey69 for later tasks to read.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;

public class VertxHttpProcessor$bodyHandler1204734842
        implements StartupTask {

    @Override
    public void deploy(StartupContext __context) {
        __context.setCurrentBuildStepName("VertxHttpProcessor.bodyHandler");
        Object[] __objects = new Object[2];
        deploy_0(__context, __objects);
    }

    public void deploy_0(StartupContext __context, Object[] __objects) {
        // This is the same HttpConfiguration object that the finalizeRouter and openSocket tasks
        // pass to VertxHttpRecorder.
        __objects[1] = Config.HttpConfiguration_2;
        __objects[0] = new VertxHttpRecorder();
        __context.putValue("proxykey69", ((VertxHttpRecorder) __objects[0]).createBodyHandler((HttpConfiguration) __objects[1]));
    }

}
