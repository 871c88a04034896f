/*
 * Supplies the archive settings stored in the cluster config and falls back to the defaults.
 */
package org.zennoren.plugins.archive.config;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;

import org.graylog2.plugin.cluster.ClusterConfigService;

/**
 * The stored archive settings, or the defaults while none are stored.
 */
public class ArchiveConfigProvider implements Provider<ArchiveConfig> {
    private final ClusterConfigService clusterConfigService;

    @Inject
    public ArchiveConfigProvider(ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
    }

    @Override
    public ArchiveConfig get() {
        // A null result means nothing is stored; nothing is cached here, so each get reads the
        // store again and builds fresh defaults when they are needed.
        return Optional.ofNullable(clusterConfigService.get(ArchiveConfig.class)).orElseGet(ArchiveConfig::createDefault);
    }
}
