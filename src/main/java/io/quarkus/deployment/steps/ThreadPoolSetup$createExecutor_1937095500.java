/*
 * Creates the application's executor through ExecutorRecorder.setupRunTime, using the runtime
 * thread pool configuration, normal launch mode, the ShutdownContext, and a thread factory and
 * context handler taken from the context under proxykey26 and proxykey34. The result is stored as
 * proxykey39. The VertxCoreProcessor build task reads that key as an ExecutorService and the
 * finalizeRouter task reads it as an Executor, so this task must run before both.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.ExecutorRecorder;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.runtime.generated.Config;

import java.util.concurrent.ThreadFactory;

import org.jboss.threads.ContextHandler;

public class ThreadPoolSetup$createExecutor_1937095500
        implements StartupTask {

    @Override
    public void deploy(StartupContext __context) {
        __context.setCurrentBuildStepName("ThreadPoolSetup.createExecutor");
        Object[] __objects = new Object[2];
        deploy_0(__context, __objects);
    }

    public void deploy_0(StartupContext __context, Object[] __objects) {
        __objects[1] = Config.ThreadPoolConfig;
        __objects[0] = new ExecutorRecorder();
        __context.putValue("proxykey39", ((ExecutorRecorder) __objects[0]).setupRunTime((ShutdownContext) __context.getValue("io.quarkus.runtime.ShutdownContext"), (ThreadPoolConfig) __objects[1], LaunchMode.NORMAL, (ThreadFactory) __context.getValue("proxykey26"), (ContextHandler) __context.getValue("proxykey34")));
    }

}
