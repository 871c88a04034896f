// Stand-in for the host's UserDetails: a user as a login backend describes it.
package org.zennoren.security.authservice;

import com.google.auto.value.AutoValue;

/**
 * This stub carries only these fields; the host's UserDetails also holds default roles and whether
 * the account is enabled.
 */
@AutoValue
public abstract class UserDetails {
    public abstract String authServiceType();

    public abstract String authServiceId();

    /**
     * The user's id in the login backend, base64 encoded.
     */
    public abstract String base64AuthServiceUid();

    public abstract String username();

    public abstract String email();

    public abstract String fullName();

    public static Builder builder() {
        return new AutoValue_UserDetails.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder authServiceType(String authServiceType);

        public abstract Builder authServiceId(String authServiceId);

        public abstract Builder base64AuthServiceUid(String base64AuthServiceUid);

        public abstract Builder username(String username);

        public abstract Builder email(String email);

        public abstract Builder fullName(String fullName);

        public abstract UserDetails build();
    }
}
