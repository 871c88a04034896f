// Stand-in for the host's AuthServiceBackendDTO: a configured login backend.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * This stub has no description or default roles, both of which the host's DTO carries.
 */
@AutoValue
public abstract class AuthServiceBackendDTO {
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("config")
    public abstract AuthServiceBackendConfig config();

    @JsonCreator
    public static AuthServiceBackendDTO create(@JsonProperty("id") @Nullable String id,
                                               @JsonProperty("title") String title,
                                               @JsonProperty("config") AuthServiceBackendConfig config) {
        return new AutoValue_AuthServiceBackendDTO(id, title, config);
    }
}
