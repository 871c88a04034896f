// Stand-in for the host server's main: starts the host with the plug-ins and waits.
package org.graylog2.bootstrap;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.forwarder.grpc.ForwarderGrpcServer;

public class Main {
    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    /**
     * Each setting can be overridden with a system property of the same name.
     */
    public static void main(String[] args) throws InterruptedException {
        final Map<String, String> settings = new HashMap<>();
        Host.DEFAULT_SETTINGS.keySet().forEach(key -> {
            if (System.getProperty(key) != null) {
                settings.put(key, System.getProperty(key));
            }
        });
        final Host host = Host.start(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
        LOG.info("Host started: MongoDB on port {}, forwarder gRPC on port {}",
                host.mongoPort(), host.injector().getInstance(ForwarderGrpcServer.class).getPort());
        Thread.currentThread().join();
    }
}
