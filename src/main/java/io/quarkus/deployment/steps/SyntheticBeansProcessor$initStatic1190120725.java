/*
 * Registers two statically initialized supplier beans by mapping two fixed bean keys to the values
 * other startup tasks stored under proxykey116 and proxykey74, then passing the map to
 * ArcRecorder.initStaticSupplierBeans.
 */
package io.quarkus.deployment.steps;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.HashMap;
import java.util.Map;

public class SyntheticBeansProcessor$initStatic1190120725
        implements StartupTask {

    @Override
    public void deploy(StartupContext __context) {
        __context.setCurrentBuildStepName("SyntheticBeansProcessor.initStatic");
        Object[] __objects = new Object[3];
        deploy_0(__context, __objects);
    }

    public void deploy_0(StartupContext __context, Object[] __objects) {
        // Filling the map only reads the context, so it can happen before the recorder is created.
        __objects[1] = new HashMap();
        ((Map) __objects[1]).put("io_quarkus_smallrye_reactivemessaging_runtime_SmallRyeReactiveMessagingRecorder$SmallRyeReactiveMessagingContext_97d170e1550eee4afc0af065b78cda302a97674c", __context.getValue("proxykey116"));
        ((Map) __objects[1]).put("io_quarkus_jackson_runtime_JacksonConfigSupport_97d170e1550eee4afc0af065b78cda302a97674c", __context.getValue("proxykey74"));
        // A second reference to the same map, not a copy.
        __objects[2] = __objects[1];
        __objects[0] = new ArcRecorder();
        ((ArcRecorder) __objects[0]).initStaticSupplierBeans((Map) __objects[2]);
    }

}
