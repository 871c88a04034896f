// Stand-in for the host's EncryptedValue: a secret as stored (encrypted with a salt), or an update's
// wish to keep or delete the stored one.
package org.graylog2.security.encryption;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class EncryptedValue {
    @JsonProperty("encrypted_value")
    public abstract String value();

    @JsonProperty("salt")
    public abstract String salt();

    @JsonProperty("keep_value")
    public abstract boolean isKeepValue();

    @JsonProperty("delete_value")
    public abstract boolean isDeleteValue();

    @JsonIgnore
    public boolean isSet() {
        return !value().isEmpty() && !salt().isEmpty();
    }

    @JsonCreator
    public static EncryptedValue create(@JsonProperty("encrypted_value") String value,
                                        @JsonProperty("salt") String salt,
                                        @JsonProperty("keep_value") boolean isKeepValue,
                                        @JsonProperty("delete_value") boolean isDeleteValue) {
        return new AutoValue_EncryptedValue(value == null ? "" : value, salt == null ? "" : salt, isKeepValue, isDeleteValue);
    }

    public static EncryptedValue createUnset() {
        return create("", "", false, false);
    }

    public static EncryptedValue createWithKeepValue() {
        return create("", "", true, false);
    }

    public static EncryptedValue createWithDeleteValue() {
        return create("", "", false, true);
    }
}
