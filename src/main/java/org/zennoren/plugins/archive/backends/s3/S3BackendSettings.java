/*
 * Holds the S3 backend settings in the form the backend works with; Converter builds it from the
 * stored DTO, decrypting the secret access key on the way.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.google.auto.value.AutoValue;

import java.net.URI;
import java.util.Optional;

import javax.inject.Inject;

import org.graylog2.security.encryption.EncryptedValueService;
import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;

/**
 * The settings an S3 backend works with, the secret access key decrypted.
 */
@AutoValue
public abstract class S3BackendSettings {
    public abstract String bucket();

    public abstract Optional<String> awsRegion();

    public abstract Optional<URI> endpointUri();

    public abstract Optional<String> awsAccessKeyId();

    public abstract Optional<String> awsSecretAccessKey();

    public abstract Optional<String> awsAssumeRoleArn();

    /**
     * Not optional: AutoValue rejects a null spool directory during conversion.
     */
    public abstract String spoolDirectory();

    public static class Converter {
        private final EncryptedValueService encryptedValueService;

        @Inject
        public Converter(EncryptedValueService encryptedValueService) {
            this.encryptedValueService = encryptedValueService;
        }

        /**
         * Only S3BackendSettingsDTOV1 is accepted; any other settings type, such as the file
         * system one, throws IllegalArgumentException.
         */
        public S3BackendSettings fromDto(ArchiveBackendSettingsDTO dto) {
            if (!(dto instanceof S3BackendSettingsDTOV1)) {
                throw new IllegalArgumentException("Unexpected ArchiveBackendSettingsDTO <" + dto + ">");
            }
            final S3BackendSettingsDTOV1 settings = (S3BackendSettingsDTOV1) dto;
            return new AutoValue_S3BackendSettings(settings.bucket(), settings.awsRegion(), settings.endpointUri(),
                    settings.awsAccessKeyId(),
                    settings.awsSecretAccessKey().map(encryptedValueService::decrypt),
                    settings.awsAssumeRoleArn(), settings.spoolDirectory());
        }
    }
}
