/*
 * Registers the forwarder plug-in with Guice. Each service interface is bound to its
 * implementation. The gRPC server is added to the set of Guava services rather than bound
 * directly, so the host can run it alongside its other services.
 */
package org.zennoren.plugins.forwarder;

import com.google.common.util.concurrent.Service;
import com.google.inject.multibindings.Multibinder;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.forwarder.grpc.ForwarderGrpcServer;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputService;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputStatesService;
import org.zennoren.plugins.forwarder.rest.service.ForwarderService;
import org.zennoren.plugins.forwarder.rest.service.impl.ForwarderInputServiceImpl;
import org.zennoren.plugins.forwarder.rest.service.impl.ForwarderInputStatesServiceImpl;
import org.zennoren.plugins.forwarder.rest.service.impl.ForwarderServiceImpl;

/**
 * Guice module of the forwarder plug-in: its services and the gRPC server the host starts.
 */
public class ForwarderModule extends PluginModule {
    @Override
    protected void configure() {
        bind(ForwarderService.class).to(ForwarderServiceImpl.class);
        bind(ForwarderInputService.class).to(ForwarderInputServiceImpl.class);
        bind(ForwarderInputStatesService.class).to(ForwarderInputStatesServiceImpl.class);
        // A set binding lets other modules add services to the same set without conflict.
        Multibinder.newSetBinder(binder(), Service.class).addBinding().to(ForwarderGrpcServer.class);
    }
}
