// Stand-in for the host server's start-up: the in-memory MongoDB, the injector from the host's and the
// plug-ins' modules, and the services the plug-ins register. Tests start it the same way.
package org.graylog2.bootstrap;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.archive.ArchiveModule;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.forwarder.ForwarderModule;
import org.zennoren.plugins.security.EnterpriseSecurityModule;

public class Host implements AutoCloseable {
    public static final Map<String, String> DEFAULT_SETTINGS = Map.of(
            "mongodb_bind_address", "127.0.0.1",
            "forwarder_grpc_bind_address", "127.0.0.1",
            "forwarder_grpc_port", "13301",
            "forwarder_connection_timeout_seconds", "60",
            "current_write_index", "logs_deflector",
            "archive_scroll_batch_size", "500",
            "password_secret", "change-this-password-secret",
            "is_cloud", "false");

    private final MongoServer mongoServer;
    private final Injector injector;
    private final ServiceManager serviceManager;

    private Host(MongoServer mongoServer, Injector injector, ServiceManager serviceManager) {
        this.mongoServer = mongoServer;
        this.injector = injector;
        this.serviceManager = serviceManager;
    }

    /**
     * Starts the host with the default settings, overridden by the given ones.
     */
    public static Host start(Map<String, String> overrides) {
        final Map<String, String> settings = new HashMap<>(DEFAULT_SETTINGS);
        settings.putAll(overrides);
        final MongoServer mongoServer = new MongoServer(new MemoryBackend());
        mongoServer.bind(settings.get("mongodb_bind_address"), 0);
        final InetSocketAddress mongoAddress = mongoServer.getLocalAddress();
        settings.put("mongodb_uri", "mongodb://" + mongoAddress.getHostString() + ":" + mongoAddress.getPort() + "/host");

        final List<PluginModule> plugins = List.of(new ForwarderModule(), new ArchiveModule(), new EnterpriseSecurityModule());
        plugins.forEach(plugin -> plugin.setCloud(Boolean.parseBoolean(settings.get("is_cloud"))));
        final Injector injector = Guice.createInjector(Iterables.concat(List.of(new HostModule(settings)), plugins));
        final ServiceManager serviceManager = new ServiceManager(injector.getInstance(Key.get(new TypeLiteral<Set<Service>>() {})));
        serviceManager.startAsync().awaitHealthy();
        return new Host(mongoServer, injector, serviceManager);
    }

    public Injector injector() {
        return injector;
    }

    public int mongoPort() {
        return mongoServer.getLocalAddress().getPort();
    }

    @Override
    public void close() {
        serviceManager.stopAsync().awaitStopped();
        mongoServer.shutdownNow();
    }
}
