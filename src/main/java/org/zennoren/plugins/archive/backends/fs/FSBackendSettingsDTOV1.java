/*
 * Settings of the file system backend, holding only the output path template and carrying the fs-1
 * type name.
 */
package org.zennoren.plugins.archive.backends.fs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;

/**
 * The settings of a file system backend: the output path template of its archives.
 */
@AutoValue
public abstract class FSBackendSettingsDTOV1 extends ArchiveBackendSettingsDTO {
    public static final String TYPE_NAME = "fs-1";

    @Override
    @JsonProperty("type")
    public abstract String type();

    @Override
    @JsonProperty("output_path")
    public abstract String outputPath();

    @JsonCreator
    public static FSBackendSettingsDTOV1 create(@JsonProperty("output_path") String outputPath) {
        return new AutoValue_FSBackendSettingsDTOV1(TYPE_NAME, outputPath);
    }
}
