/*
 * Immutable pair of access and ID token strings, compared and hashed by both values.
 */
package org.zennoren.plugins.security.authservice.backend;

final class AutoValue_OktaAuthServiceBackend_OidcTokens extends OktaAuthServiceBackend.OidcTokens {

  private final String accessToken;

  private final String idToken;

  AutoValue_OktaAuthServiceBackend_OidcTokens(
      String accessToken,
      String idToken) {
    // Both values are required. Rejecting null here lets equals and hashCode dereference the
    // fields without checks.
    if (accessToken == null) {
      throw new NullPointerException("Null accessToken");
    }
    this.accessToken = accessToken;
    if (idToken == null) {
      throw new NullPointerException("Null idToken");
    }
    this.idToken = idToken;
  }

  @Override
  String accessToken() {
    return accessToken;
  }

  @Override
  String idToken() {
    return idToken;
  }

  @Override
  public String toString() {
    return "OidcTokens{"
        + "accessToken=" + accessToken
        + ", idToken=" + idToken
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any OidcTokens implementation and compares it through its accessors, not only this
    // concrete class.
    if (o instanceof OktaAuthServiceBackend.OidcTokens) {
      OktaAuthServiceBackend.OidcTokens that = (OktaAuthServiceBackend.OidcTokens) o;
      return this.accessToken.equals(that.accessToken())
          && this.idToken.equals(that.idToken());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Starts at 1, and for each field multiplies by 1000003 and XORs in that field's hash, with
    // int overflow wrapping. If both field hashes were 0, the result would be 1000003 × 1000003,
    // which wraps to -721379959.
    h$ *= 1000003;
    h$ ^= this.accessToken.hashCode();
    h$ *= 1000003;
    h$ ^= this.idToken.hashCode();
    return h$;
  }

}
