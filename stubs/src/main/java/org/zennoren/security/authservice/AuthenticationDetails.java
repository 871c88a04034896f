// Stand-in for the host's AuthenticationDetails: who logged in, and what goes into their session.
package org.zennoren.security.authservice;

import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
public abstract class AuthenticationDetails {
    public abstract UserDetails userDetails();

    public abstract Map<String, Object> sessionAttributes();

    public static AuthenticationDetails create(UserDetails userDetails, Map<String, Object> sessionAttributes) {
        return new AutoValue_AuthenticationDetails(userDetails, sessionAttributes);
    }
}
