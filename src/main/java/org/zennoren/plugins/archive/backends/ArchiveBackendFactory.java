/*
 * Turns the archive settings' backend id into a live backend: it loads the stored backend config,
 * then hands it to the assisted factory that matches the settings type.
 */
package org.zennoren.plugins.archive.backends;

import javax.inject.Inject;

import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTOV1;
import org.zennoren.plugins.archive.backends.s3.S3Backend;
import org.zennoren.plugins.archive.backends.s3.S3BackendSettingsDTOV1;
import org.zennoren.plugins.archive.config.ArchiveConfig;

/**
 * Builds the backend that the archive settings name, by the type of its settings.
 */
public class ArchiveBackendFactory {
    private final FSBackend.Factory fsBackendFactory;
    private final S3Backend.Factory s3BackendFactory;

    @Inject
    public ArchiveBackendFactory(FSBackend.Factory fsBackendFactory, S3Backend.Factory s3BackendFactory) {
        this.fsBackendFactory = fsBackendFactory;
        this.s3BackendFactory = s3BackendFactory;
    }

    /**
     * Throws IllegalStateException when the id is null or unknown, as with the unset backendId of
     * ArchiveConfig.createDefault, and when the stored type has no case below; the config is
     * looked up in the store on every call.
     */
    public ArchiveBackend create(ArchiveBackendService backendService, ArchiveConfig archiveConfig) {
        final ArchiveBackendConfig config = backendService.find(archiveConfig.backendId())
                .orElseThrow(() -> new IllegalStateException("Archive backend <" + archiveConfig.backendId() + "> not found"));
        // The type string comes from the settings' "type" property and is matched against each
        // settings class's TYPE_NAME constant.
        switch (config.settings().type()) {
            case FSBackendSettingsDTOV1.TYPE_NAME:
                return fsBackendFactory.create(config);
            case S3BackendSettingsDTOV1.TYPE_NAME:
                return s3BackendFactory.create(config);
            default:
                throw new IllegalStateException("Unknown archive backend type <" + config.settings().type() + ">");
        }
    }
}
