/*
 * Runs a Netty-based gRPC server bound to the injected address and port that serves
 * ForwarderConfigurationService. As a Guava AbstractIdleService, it is built in the constructor,
 * starts listening only in startUp and is stopped in shutDown, which the service lifecycle calls
 * in that order.
 */
package org.zennoren.plugins.forwarder.grpc;

import com.google.common.util.concurrent.AbstractIdleService;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The gRPC server the forwarders talk to, on the configured address and port.
 */
@Singleton
public class ForwarderGrpcServer extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderGrpcServer.class);

    private final Server server;

    @Inject
    public ForwarderGrpcServer(@Named("forwarder_grpc_bind_address") String bindAddress,
                               @Named("forwarder_grpc_port") int port,
                               ForwarderConfigurationService configurationService) {
        // Only builds the server; nothing binds until startUp.
        this.server = NettyServerBuilder.forAddress(new InetSocketAddress(bindAddress, port))
                .addService(configurationService)
                .build();
    }

    @Override
    protected void startUp() throws Exception {
        server.start();
        // Logs the bound port, which differs from the configured one when port 0 asks for any free
        // port.
        LOG.info("Forwarder gRPC server listening on port {}", server.getPort());
    }

    @Override
    protected void shutDown() throws Exception {
        // Stops accepting new calls and waits at most five seconds for running ones, then returns
        // whether or not they finished.
        server.shutdown().awaitTermination(5, TimeUnit.SECONDS);
    }

    /**
     * Meaningful only once startUp has run.
     */
    public int getPort() {
        return server.getPort();
    }
}
