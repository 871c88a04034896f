// Stand-in for the host's DBAuthServiceBackendService: the configured login backends, in memory.
package org.zennoren.security.authservice;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.bson.types.ObjectId;

@Singleton
public class DBAuthServiceBackendService {
    /**
     * Backends live only in this map and are lost with the instance, unlike the host's service,
     * which stores them in MongoDB.
     */
    private final Map<String, AuthServiceBackendDTO> backends = new ConcurrentHashMap<>();

    public AuthServiceBackendDTO save(AuthServiceBackendDTO backend) {
        final AuthServiceBackendDTO saved = backend.id() != null ? backend
                : AuthServiceBackendDTO.create(new ObjectId().toHexString(), backend.title(), backend.config());
        backends.put(saved.id(), saved);
        return saved;
    }

    public Optional<AuthServiceBackendDTO> get(String id) {
        return Optional.ofNullable(backends.get(id));
    }
}
