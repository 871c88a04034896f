/*
 * Immutable settings for the S3 archive backend, built in code through builder() or from JSON
 * through the generated builder. builder() presets the output path, spool directory and an unset
 * secret key. The custom build() forces the type name and turns empty region, key id and role
 * values into unset ones. It also drops an endpoint without a scheme before autoBuild creates the
 * value, and AutoValue rejects missing required properties such as bucket.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.base.Strings;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.graylog2.security.encryption.EncryptedValue;

/**
 * Jackson fills the generated builder through the annotated setters, and since its default build
 * method name is build, JSON input also passes through the custom build() below.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_S3BackendSettingsDTOV1.Builder.class)
public abstract class S3BackendSettingsDTOV1 extends ArchiveBackendSettingsDTO {
    /**
     * build() always writes this into type(), whatever the input held.
     */
    public static final String TYPE_NAME = "s3-1";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_BUCKET = "bucket";
    public static final String FIELD_AWS_REGION = "aws_region";
    public static final String FIELD_AWS_ACCESS_KEY_ID = "aws_access_key_id";
    public static final String FIELD_AWS_SECRET_ACCESS_KEY = "aws_secret_access_key";
    public static final String FIELD_AWS_ASSUME_ROLE_ARN = "aws_assume_role_arn";
    public static final String FIELD_ENDPOINT_URI = "endpoint_uri";
    public static final String FIELD_OUTPUT_PATH = "output_path";
    public static final String FIELD_SPOOL_DIRECTORY = "spool_directory";
    public static final String DEFAULT_OUTPUT_PATH = "graylog-archive";
    public static final String DEFAULT_SPOOL_DIR = "/tmp/graylog-archive-spool";

    @Override
    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @JsonProperty(FIELD_BUCKET)
    public abstract String bucket();

    @JsonProperty(FIELD_AWS_REGION)
    public abstract Optional<String> awsRegion();

    @JsonProperty(FIELD_ENDPOINT_URI)
    public abstract Optional<URI> endpointUri();

    @JsonProperty(FIELD_AWS_ACCESS_KEY_ID)
    public abstract Optional<String> awsAccessKeyId();

    /**
     * Kept as an EncryptedValue; builder() presets an unset one so the property is present even
     * when no secret is supplied.
     */
    @JsonProperty(FIELD_AWS_SECRET_ACCESS_KEY)
    public abstract Optional<EncryptedValue> awsSecretAccessKey();

    @JsonProperty(FIELD_AWS_ASSUME_ROLE_ARN)
    public abstract Optional<String> awsAssumeRoleArn();

    @Override
    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    @JsonProperty(FIELD_SPOOL_DIRECTORY)
    public abstract String spoolDirectory();

    /**
     * The defaults are set first, so any later caller value for outputPath, spoolDirectory or the
     * secret replaces them.
     */
    public static Builder builder() {
        return new AutoValue_S3BackendSettingsDTOV1.Builder()
                .outputPath(DEFAULT_OUTPUT_PATH)
                .spoolDirectory(DEFAULT_SPOOL_DIR)
                .awsSecretAccessKey(EncryptedValue.createUnset());
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_BUCKET)
        public abstract Builder bucket(String bucket);

        @JsonProperty(FIELD_AWS_REGION)
        public abstract Builder awsRegion(@Nullable String awsRegion);

        @JsonProperty(FIELD_AWS_ACCESS_KEY_ID)
        public abstract Builder awsAccessKeyId(@Nullable String awsAccessKeyId);

        @JsonProperty(FIELD_AWS_SECRET_ACCESS_KEY)
        public abstract Builder awsSecretAccessKey(@Nullable EncryptedValue awsSecretAccessKey);

        @JsonProperty(FIELD_AWS_ASSUME_ROLE_ARN)
        public abstract Builder awsAssumeRoleArn(@Nullable String awsAssumeRoleArn);

        @JsonProperty(FIELD_ENDPOINT_URI)
        public abstract Builder endpointUri(@Nullable URI endpointUri);

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String outputPath);

        @JsonProperty(FIELD_SPOOL_DIRECTORY)
        public abstract Builder spoolDirectory(String spoolDirectory);

        public abstract S3BackendSettingsDTOV1 autoBuild();

        /**
         * Builder getters let build() read values already set; a property never set reads as
         * empty.
         */
        public abstract Optional<String> awsRegion();

        public abstract Optional<String> awsAccessKeyId();

        public abstract Optional<String> awsAssumeRoleArn();

        public abstract Optional<URI> endpointUri();

        /**
         * Sets the type, turns empty strings into unset values and drops endpoint URIs without a scheme.
         */
        public S3BackendSettingsDTOV1 build() {
            type(TYPE_NAME);
            // Strings.emptyToNull maps an empty string to null, so the property ends up unset; for
            // example, an empty aws_region makes S3BackendClient use its own region fallback.
            awsRegion(Strings.emptyToNull(awsRegion().orElse(null)));
            awsAccessKeyId(Strings.emptyToNull(awsAccessKeyId().orElse(null)));
            awsAssumeRoleArn(Strings.emptyToNull(awsAssumeRoleArn().orElse(null)));
            // A URI with no scheme, such as a bare host name, is dropped, so S3BackendClient
            // applies no endpoint override and no fallback region for it.
            if (endpointUri().isPresent() && endpointUri().get().getScheme() == null) {
                endpointUri(null);
            }
            return autoBuild();
        }
    }
}
