/*
 * Provides the ObjectMapper for archive files; it returns the injected mapper itself on every call
 * and adds no configuration of its own.
 */
package org.zennoren.plugins.archive.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The ObjectMapper that archive segments and metadata files are written and read with.
 */
public class ArchiveObjectMapperProvider implements Provider<ObjectMapper> {
    private final ObjectMapper objectMapper;

    @Inject
    public ArchiveObjectMapperProvider(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public ObjectMapper get() {
        return objectMapper;
    }
}
