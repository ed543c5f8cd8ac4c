/*
 * Collects values that earlier startup tasks left in the shared StartupContext and registers them
 * with ArcRecorder as runtime-initialized supplier beans. The recorder first wraps two Vert.x
 * Router values into suppliers and stores them back in the context. A map from fixed bean keys to
 * context values is then filled and handed to initRuntimeSupplierBeans. The task reads proxykey68
 * and proxykey70, which the preinitializeRouter task stores, and proxykey53, proxykey54 and
 * proxykey55, which the VertxCoreProcessor build task stores, so those tasks must run first.
 */
package io.quarkus.deployment.steps;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.HashMap;
import java.util.Map;

public class SyntheticBeansProcessor$initRuntime_975230615
        implements StartupTask {

    @Override
    public void deploy(StartupContext __context) {
        __context.setCurrentBuildStepName("SyntheticBeansProcessor.initRuntime");
        // Three slots: the recorder, the map, and a second reference to the same map.
        Object[] __objects = new Object[3];
        deploy_0(__context, __objects);
    }

    public void deploy_0(StartupContext __context, Object[] __objects) {
        __objects[0] = new ArcRecorder();
        // proxykey118 wraps the core router from proxykey68 and is the value bound to the
        // io_vertx_ext_web_Router key below.
        __context.putValue("proxykey118", ((ArcRecorder) __objects[0]).createSupplier((RuntimeValue) __context.getValue("proxykey68")));

        // proxykey119 wraps the Mutiny router from proxykey70 and backs the
        // io_vertx_mutiny_ext_web_Router key below.
        __context.putValue("proxykey119", ((ArcRecorder) __objects[0]).createSupplier((RuntimeValue) __context.getValue("proxykey70")));
        __objects[1] = new HashMap();
        ((Map) __objects[1]).put("io_netty_channel_EventLoopGroup_6dfeb892fe74673f0da1d912091f4301b010770d", __context.getValue("proxykey55"));
        ((Map) __objects[1]).put("io_vertx_core_Vertx_97d170e1550eee4afc0af065b78cda302a97674c", __context.getValue("proxykey53"));
        ((Map) __objects[1]).put("io_vertx_mutiny_ext_web_Router_97d170e1550eee4afc0af065b78cda302a97674c", __context.getValue("proxykey119"));
        ((Map) __objects[1]).put("io_smallrye_context_SmallRyeManagedExecutor_97d170e1550eee4afc0af065b78cda302a97674c", __context.getValue("proxykey48"));
        ((Map) __objects[1]).put("io_vertx_ext_web_Router_97d170e1550eee4afc0af065b78cda302a97674c", __context.getValue("proxykey118"));
        ((Map) __objects[1]).put("io_quarkus_vertx_http_runtime_security_BasicAuthenticationMechanism_97d170e1550eee4afc0af065b78cda302a97674c", __context.getValue("proxykey50"));
        ((Map) __objects[1]).put("java_lang_Object_378331e485730beeab5690cc37406fbaf5d47707", __context.getValue("io.quarkus.runtime.StartupContext.raw-command-line-args"));
        ((Map) __objects[1]).put("io_netty_channel_EventLoopGroup_680c87c5b8808c6f92499240dd1a2c28387f21e0", __context.getValue("proxykey54"));
        ((Map) __objects[1]).put("io_quarkus_oidc_runtime_TenantConfigBean_97d170e1550eee4afc0af065b78cda302a97674c", __context.getValue("proxykey63"));
        ((Map) __objects[1]).put("io_quarkus_oidc_runtime_DefaultTokenIntrospectionUserInfoCache_97d170e1550eee4afc0af065b78cda302a97674c", __context.getValue("proxykey65"));
        // Only the reference is copied, so the recorder receives the same map that was filled
        // above.
        __objects[2] = __objects[1];
        ((ArcRecorder) __objects[0]).initRuntimeSupplierBeans((Map) __objects[2]);
    }

}
