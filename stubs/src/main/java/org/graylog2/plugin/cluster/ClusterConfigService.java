// Stand-in for the host's ClusterConfigService: cluster-wide settings, one object per class.
package org.graylog2.plugin.cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

@Singleton
public class ClusterConfigService {
    private final Map<Class<?>, Object> configs = new ConcurrentHashMap<>();

    public <T> T get(Class<T> type) {
        return type.cast(configs.get(type));
    }

    public <T> void write(Class<T> type, T config) {
        configs.put(type, config);
    }
}
