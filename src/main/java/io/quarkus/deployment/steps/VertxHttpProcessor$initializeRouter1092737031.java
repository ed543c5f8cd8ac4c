/*
 * Registers HTTP routes on two routers. Swagger UI, swagger and catch-all routes go on the main
 * router that preinitializeRouter stored as proxykey68. A second router is created here from the
 * Vert.x supplier proxykey53 and stored as proxykey135. It receives six health routes, each with a
 * fresh SmallRye handler that runs as a blocking handler. The finalizeRouter task later mounts
 * proxykey135 under "/q/", so this task must run before it. Each route is a BasicRoute passed to
 * addRoute as a Function.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.smallrye.health.runtime.SmallRyeHealthGroupHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeHealthHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeLivenessHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeReadinessHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeStartupHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeWellnessHandler;
import io.quarkus.vertx.http.runtime.BasicRoute;
import io.quarkus.vertx.http.runtime.HandlerType;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.vertx.core.Handler;

import java.util.function.Function;
import java.util.function.Supplier;

public class VertxHttpProcessor$initializeRouter1092737031
        implements StartupTask {

    @Override
    public void deploy(StartupContext __context) {
        __context.setCurrentBuildStepName("VertxHttpProcessor.initializeRouter");
        // 35 slots: the recorder at index 0, and seventeen routes or handlers, each stored twice,
        // at an odd index and at the even index after it.
        Object[] __objects = new Object[35];
        deploy_0(__context, __objects);
    }

    public void deploy_0(StartupContext __context, Object[] __objects) {
        __objects[1] = new BasicRoute();
        ((BasicRoute) __objects[1]).setPath("/swagger-ui");
        __objects[2] = __objects[1];
        __objects[0] = new VertxHttpRecorder();
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey68"), (Function) __objects[2], (Handler) __context.getValue("proxykey61"), HandlerType.NORMAL);
        __objects[3] = new BasicRoute();
        ((BasicRoute) __objects[3]).setPath("/swagger-ui*");
        __objects[4] = __objects[3];
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey68"), (Function) __objects[4], (Handler) __context.getValue("proxykey61"), HandlerType.NORMAL);
        // This router is separate from proxykey68, though the same call builds it from the same
        // Vert.x supplier. Health routes added to proxykey135 from here on do not go onto
        // proxykey68.
        __context.putValue("proxykey135", ((VertxHttpRecorder) __objects[0]).initializeRouter((Supplier) __context.getValue("proxykey53")));
        __objects[5] = new BasicRoute();
        ((BasicRoute) __objects[5]).setPath("/health");
        __objects[6] = __objects[5];
        // Health handlers are constructed here instead of being taken from the context, so each
        // route gets its own instance.
        __objects[7] = new SmallRyeHealthHandler();
        __objects[8] = __objects[7];
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey135"), (Function) __objects[6], (Handler) __objects[8], HandlerType.BLOCKING);
        __objects[9] = new BasicRoute();
        ((BasicRoute) __objects[9]).setPath("/health/live");
        __objects[10] = __objects[9];
        __objects[11] = new SmallRyeLivenessHandler();
        __objects[12] = __objects[11];
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey135"), (Function) __objects[10], (Handler) __objects[12], HandlerType.BLOCKING);
        __objects[13] = new BasicRoute();
        ((BasicRoute) __objects[13]).setPath("/health/ready");
        __objects[14] = __objects[13];
        __objects[15] = new SmallRyeReadinessHandler();
        __objects[16] = __objects[15];
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey135"), (Function) __objects[14], (Handler) __objects[16], HandlerType.BLOCKING);
        __objects[17] = new BasicRoute();
        ((BasicRoute) __objects[17]).setPath("/health/group");
        __objects[18] = __objects[17];
        __objects[19] = new SmallRyeHealthGroupHandler();
        __objects[20] = __objects[19];
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey135"), (Function) __objects[18], (Handler) __objects[20], HandlerType.BLOCKING);
        __objects[21] = new BasicRoute();
        ((BasicRoute) __objects[21]).setPath("/health/well");
        __objects[22] = __objects[21];
        __objects[23] = new SmallRyeWellnessHandler();
        __objects[24] = __objects[23];
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey135"), (Function) __objects[22], (Handler) __objects[24], HandlerType.BLOCKING);
        __objects[25] = new BasicRoute();
        ((BasicRoute) __objects[25]).setPath("/health/started");
        __objects[26] = __objects[25];
        __objects[27] = new SmallRyeStartupHandler();
        __objects[28] = __objects[27];
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey135"), (Function) __objects[26], (Handler) __objects[28], HandlerType.BLOCKING);
        __objects[29] = new BasicRoute();
        ((BasicRoute) __objects[29]).setPath("/swagger");
        __objects[30] = __objects[29];
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey68"), (Function) __objects[30], (Handler) __context.getValue("proxykey81"), HandlerType.BLOCKING);
        __objects[31] = new BasicRoute();
        ((BasicRoute) __objects[31]).setPath("/");
        ((BasicRoute) __objects[31]).setOrder(10001);
        __objects[32] = __objects[31];
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey68"), (Function) __objects[32], (Handler) __context.getValue("proxykey133"), HandlerType.NORMAL);
        __objects[33] = new BasicRoute();
        ((BasicRoute) __objects[33]).setPath("/*");
        ((BasicRoute) __objects[33]).setOrder(10001);
        __objects[34] = __objects[33];
        ((VertxHttpRecorder) __objects[0]).addRoute((RuntimeValue) __context.getValue("proxykey68"), (Function) __objects[34], (Handler) __context.getValue("proxykey133"), HandlerType.NORMAL);
    }

}
