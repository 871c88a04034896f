/*
 * Immutable userinfo record. Four values are required strings (sub, name, preferredUsername,
 * email) and the other claims are held as Optional. Getters carry @JsonProperty names for Jackson.
 * The constructor is private, so instances come from the nested Builder: its setters reject null
 * for required values and wrap optional ones, and build() checks that every required value was set
 * before constructing. equals and hashCode cover all seventeen fields.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.annotation.Nullable;

final class AutoValue_OktaUserinfo extends OktaUserinfo {

  private final String sub;

  private final String name;

  private final Optional<String> familyName;

  private final Optional<String> givenName;

  private final Optional<String> middleName;

  private final Optional<String> nickname;

  private final String preferredUsername;

  private final Optional<String> profile;

  private final Optional<String> picture;

  private final Optional<String> website;

  private final Optional<String> gender;

  private final Optional<String> birthdate;

  private final Optional<String> zoneinfo;

  private final Optional<String> locale;

  private final Optional<String> updatedAt;

  private final String email;

  private final Optional<Boolean> emailVerified;

  /**
   * No null checks here because the Builder guarantees them. Required fields are verified in
   * build(), and optional fields start as Optional.empty() and are only ever set through
   * Optional.ofNullable, so no field is ever null.
   */
  private AutoValue_OktaUserinfo(
      String sub,
      String name,
      Optional<String> familyName,
      Optional<String> givenName,
      Optional<String> middleName,
      Optional<String> nickname,
      String preferredUsername,
      Optional<String> profile,
      Optional<String> picture,
      Optional<String> website,
      Optional<String> gender,
      Optional<String> birthdate,
      Optional<String> zoneinfo,
      Optional<String> locale,
      Optional<String> updatedAt,
      String email,
      Optional<Boolean> emailVerified) {
    this.sub = sub;
    this.name = name;
    this.familyName = familyName;
    this.givenName = givenName;
    this.middleName = middleName;
    this.nickname = nickname;
    this.preferredUsername = preferredUsername;
    this.profile = profile;
    this.picture = picture;
    this.website = website;
    this.gender = gender;
    this.birthdate = birthdate;
    this.zoneinfo = zoneinfo;
    this.locale = locale;
    this.updatedAt = updatedAt;
    this.email = email;
    this.emailVerified = emailVerified;
  }

  @JsonProperty
  @Override
  public String sub() {
    return sub;
  }

  @JsonProperty
  @Override
  public String name() {
    return name;
  }

  @JsonProperty(value = "family_name")
  @Override
  public Optional<String> familyName() {
    return familyName;
  }

  @JsonProperty(value = "given_name")
  @Override
  public Optional<String> givenName() {
    return givenName;
  }

  @JsonProperty(value = "middle_name")
  @Override
  public Optional<String> middleName() {
    return middleName;
  }

  @JsonProperty
  @Override
  public Optional<String> nickname() {
    return nickname;
  }

  @JsonProperty(value = "preferred_username")
  @Override
  public String preferredUsername() {
    return preferredUsername;
  }

  @JsonProperty
  @Override
  public Optional<String> profile() {
    return profile;
  }

  @JsonProperty
  @Override
  public Optional<String> picture() {
    return picture;
  }

  @JsonProperty
  @Override
  public Optional<String> website() {
    return website;
  }

  @JsonProperty
  @Override
  public Optional<String> gender() {
    return gender;
  }

  @JsonProperty
  @Override
  public Optional<String> birthdate() {
    return birthdate;
  }

  @JsonProperty
  @Override
  public Optional<String> zoneinfo() {
    return zoneinfo;
  }

  @JsonProperty
  @Override
  public Optional<String> locale() {
    return locale;
  }

  @JsonProperty(value = "updated_at")
  @Override
  public Optional<String> updatedAt() {
    return updatedAt;
  }

  @JsonProperty
  @Override
  public String email() {
    return email;
  }

  /**
   * Optional<Boolean> keeps three states: absent, true and false. A missing claim is therefore not
   * read as unverified.
   */
  @JsonProperty(value = "email_verified")
  @Override
  public Optional<Boolean> emailVerified() {
    return emailVerified;
  }

  /**
   * Optional fields print in Optional's own form, e.g. "givenName=Optional[Ann]" or
   * "givenName=Optional.empty".
   */
  @Override
  public String toString() {
    return "OktaUserinfo{"
        + "sub=" + sub
        + ", name=" + name
        + ", familyName=" + familyName
        + ", givenName=" + givenName
        + ", middleName=" + middleName
        + ", nickname=" + nickname
        + ", preferredUsername=" + preferredUsername
        + ", profile=" + profile
        + ", picture=" + picture
        + ", website=" + website
        + ", gender=" + gender
        + ", birthdate=" + birthdate
        + ", zoneinfo=" + zoneinfo
        + ", locale=" + locale
        + ", updatedAt=" + updatedAt
        + ", email=" + email
        + ", emailVerified=" + emailVerified
        + "}";
  }

  /**
   * Compares against any OktaUserinfo through its accessors. Optional.equals treats two empty
   * values as equal and otherwise compares the contained values.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OktaUserinfo) {
      OktaUserinfo that = (OktaUserinfo) o;
      return this.sub.equals(that.sub())
          && this.name.equals(that.name())
          && this.familyName.equals(that.familyName())
          && this.givenName.equals(that.givenName())
          && this.middleName.equals(that.middleName())
          && this.nickname.equals(that.nickname())
          && this.preferredUsername.equals(that.preferredUsername())
          && this.profile.equals(that.profile())
          && this.picture.equals(that.picture())
          && this.website.equals(that.website())
          && this.gender.equals(that.gender())
          && this.birthdate.equals(that.birthdate())
          && this.zoneinfo.equals(that.zoneinfo())
          && this.locale.equals(that.locale())
          && this.updatedAt.equals(that.updatedAt())
          && this.email.equals(that.email())
          && this.emailVerified.equals(that.emailVerified());
    }
    return false;
  }

  /**
   * Uses the same multiply-by-1000003-then-XOR scheme as OidcTokens over all seventeen fields. An
   * empty Optional hashes to 0, and Optional.of(true) for emailVerified hashes to Boolean's 1231,
   * which is XORed in at the last step.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.sub.hashCode();
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.familyName.hashCode();
    h$ *= 1000003;
    h$ ^= this.givenName.hashCode();
    h$ *= 1000003;
    h$ ^= this.middleName.hashCode();
    h$ *= 1000003;
    h$ ^= this.nickname.hashCode();
    h$ *= 1000003;
    h$ ^= this.preferredUsername.hashCode();
    h$ *= 1000003;
    h$ ^= this.profile.hashCode();
    h$ *= 1000003;
    h$ ^= this.picture.hashCode();
    h$ *= 1000003;
    h$ ^= this.website.hashCode();
    h$ *= 1000003;
    h$ ^= this.gender.hashCode();
    h$ *= 1000003;
    h$ ^= this.birthdate.hashCode();
    h$ *= 1000003;
    h$ ^= this.zoneinfo.hashCode();
    h$ *= 1000003;
    h$ ^= this.locale.hashCode();
    h$ *= 1000003;
    h$ ^= this.updatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.email.hashCode();
    h$ *= 1000003;
    h$ ^= this.emailVerified.hashCode();
    return h$;
  }

  /**
   * Mutable and unsynchronized, so one instance should not be shared across threads. Required
   * fields stay null until set, while optional fields default to empty. build() can be called
   * repeatedly, and each call makes a new record from the current state.
   */
  static final class Builder extends OktaUserinfo.Builder {
    private String sub;
    private String name;
    private Optional<String> familyName = Optional.empty();
    private Optional<String> givenName = Optional.empty();
    private Optional<String> middleName = Optional.empty();
    private Optional<String> nickname = Optional.empty();
    private String preferredUsername;
    private Optional<String> profile = Optional.empty();
    private Optional<String> picture = Optional.empty();
    private Optional<String> website = Optional.empty();
    private Optional<String> gender = Optional.empty();
    private Optional<String> birthdate = Optional.empty();
    private Optional<String> zoneinfo = Optional.empty();
    private Optional<String> locale = Optional.empty();
    private Optional<String> updatedAt = Optional.empty();
    private String email;
    private Optional<Boolean> emailVerified = Optional.empty();
    Builder() {
    }
    @Override
    public OktaUserinfo.Builder sub(String sub) {
      // Required setters throw at once, so a null is reported where it is passed; build() only
      // catches values that were never set.
      if (sub == null) {
        throw new NullPointerException("Null sub");
      }
      this.sub = sub;
      return this;
    }
    @Override
    public OktaUserinfo.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public OktaUserinfo.Builder familyName(@Nullable String familyName) {
      // Optional setters accept null. Passing null resets a previously set value back to empty
      // rather than failing.
      this.familyName = Optional.ofNullable(familyName);
      return this;
    }
    @Override
    public OktaUserinfo.Builder givenName(@Nullable String givenName) {
      this.givenName = Optional.ofNullable(givenName);
      return this;
    }
    @Override
    public OktaUserinfo.Builder middleName(@Nullable String middleName) {
      this.middleName = Optional.ofNullable(middleName);
      return this;
    }
    @Override
    public OktaUserinfo.Builder nickname(@Nullable String nickname) {
      this.nickname = Optional.ofNullable(nickname);
      return this;
    }
    @Override
    public OktaUserinfo.Builder preferredUsername(String preferredUsername) {
      if (preferredUsername == null) {
        throw new NullPointerException("Null preferredUsername");
      }
      this.preferredUsername = preferredUsername;
      return this;
    }
    @Override
    public OktaUserinfo.Builder profile(@Nullable String profile) {
      this.profile = Optional.ofNullable(profile);
      return this;
    }
    @Override
    public OktaUserinfo.Builder picture(@Nullable String picture) {
      this.picture = Optional.ofNullable(picture);
      return this;
    }
    @Override
    public OktaUserinfo.Builder website(@Nullable String website) {
      this.website = Optional.ofNullable(website);
      return this;
    }
    @Override
    public OktaUserinfo.Builder gender(@Nullable String gender) {
      this.gender = Optional.ofNullable(gender);
      return this;
    }
    @Override
    public OktaUserinfo.Builder birthdate(@Nullable String birthdate) {
      this.birthdate = Optional.ofNullable(birthdate);
      return this;
    }
    @Override
    public OktaUserinfo.Builder zoneinfo(@Nullable String zoneinfo) {
      this.zoneinfo = Optional.ofNullable(zoneinfo);
      return this;
    }
    @Override
    public OktaUserinfo.Builder locale(@Nullable String locale) {
      this.locale = Optional.ofNullable(locale);
      return this;
    }
    @Override
    public OktaUserinfo.Builder updatedAt(@Nullable String updatedAt) {
      this.updatedAt = Optional.ofNullable(updatedAt);
      return this;
    }
    @Override
    public OktaUserinfo.Builder email(String email) {
      if (email == null) {
        throw new NullPointerException("Null email");
      }
      this.email = email;
      return this;
    }
    @Override
    public OktaUserinfo.Builder emailVerified(@Nullable Boolean emailVerified) {
      this.emailVerified = Optional.ofNullable(emailVerified);
      return this;
    }
    @Override
    public OktaUserinfo build() {
      // Collects the name of each unset required field with a leading space. For example, if sub
      // and email were never set, the message is "Missing required properties: sub email".
      String missing = "";
      if (this.sub == null) {
        missing += " sub";
      }
      if (this.name == null) {
        missing += " name";
      }
      if (this.preferredUsername == null) {
        missing += " preferredUsername";
      }
      if (this.email == null) {
        missing += " email";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The Optional objects are passed straight through; they are immutable, so the builder and
      // the new record can share them.
      return new AutoValue_OktaUserinfo(
          this.sub,
          this.name,
          this.familyName,
          this.givenName,
          this.middleName,
          this.nickname,
          this.preferredUsername,
          this.profile,
          this.picture,
          this.website,
          this.gender,
          this.birthdate,
          this.zoneinfo,
          this.locale,
          this.updatedAt,
          this.email,
          this.emailVerified);
    }
  }

}
