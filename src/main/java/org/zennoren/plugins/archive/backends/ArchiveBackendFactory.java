package org.zennoren.plugins.archive.backends;

import javax.inject.Inject;

import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTOV1;
import org.zennoren.plugins.archive.config.ArchiveConfig;

/**
 * Builds the backend that the archive settings name, by the type of its settings.
 */
public class ArchiveBackendFactory {
    private final FSBackend.Factory fsBackendFactory;

    @Inject
    public ArchiveBackendFactory(FSBackend.Factory fsBackendFactory) {
        this.fsBackendFactory = fsBackendFactory;
    }

    public ArchiveBackend create(ArchiveBackendService backendService, ArchiveConfig archiveConfig) {
        final ArchiveBackendConfig config = backendService.find(archiveConfig.backendId())
                .orElseThrow(() -> new IllegalStateException("Archive backend <" + archiveConfig.backendId() + "> not found"));
        switch (config.settings().type()) {
            case FSBackendSettingsDTOV1.TYPE_NAME:
                return fsBackendFactory.create(config);
            default:
                throw new IllegalStateException("Unknown archive backend type <" + config.settings().type() + ">");
        }
    }
}
