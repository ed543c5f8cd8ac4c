/*
 * Starts the HTTP server through VertxHttpRecorder.startServer. It passes the Vert.x supplier
 * proxykey53, the ShutdownContext, build-time and runtime HTTP configuration, normal launch mode,
 * an empty list and the supplier stored as proxykey36. Any Throwable from the call, checked ones
 * included, leaves deploy_0 unchanged and undeclared through the rethrow helper.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class VertxHttpProcessor$openSocket_2064782366
        implements StartupTask {

    @Override
    public void deploy(StartupContext __context) {
        __context.setCurrentBuildStepName("VertxHttpProcessor.openSocket");
        Object[] __objects = new Object[5];
        deploy_0(__context, __objects);
    }

    public void deploy_0(StartupContext __context, Object[] __objects) {
        try {
            __objects[1] = Config.HttpBuildTimeConfig;
            __objects[2] = Config.HttpConfiguration_2;
            // An empty list, copied by reference into slot 4 and passed on as it is.
            __objects[3] = new ArrayList();
            __objects[4] = __objects[3];
            __objects[0] = new VertxHttpRecorder();
            ((VertxHttpRecorder) __objects[0]).startServer((Supplier) __context.getValue("proxykey53"), (ShutdownContext) __context.getValue("io.quarkus.runtime.ShutdownContext"), (HttpBuildTimeConfig) __objects[1], (HttpConfiguration) __objects[2], LaunchMode.NORMAL, false, true, (Supplier) __context.getValue("proxykey36"), (List) __objects[4], false);
        } catch (Throwable undeclared) {
            // rethrow never returns normally. The throw keyword only ends this path for the
            // method.
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, and at the call site T is inferred as
        // RuntimeException, so a checked exception passes through without a throws clause.
        throw (T) thrown;
    }

}
