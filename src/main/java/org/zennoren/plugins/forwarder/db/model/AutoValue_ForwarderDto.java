/*
 * Holds one immutable forwarder record and its builder. The Builder starts with empty Optionals
 * and fills fields through chained setters that reject null. build() then checks the required
 * fields before calling the private constructor. toBuilder() goes the other way: it seeds a new
 * Builder from an existing record so that one field can change and a new record can be built.
 * equals and hashCode use every field, so records with the same data are interchangeable as map
 * keys or set members.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.forwarder.db.model.metrics.MetricDto;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Instances come only from Builder.build(), because the constructor is private. Every value is
 * kept as the reference passed in, so the metrics set is held as given and not copied.
 */
final class AutoValue_ForwarderDto extends ForwarderDto {

    private final String id;
    private final String title;
    private final Optional<String> description;
    private final String nodeId;
    private final Optional<String> hostname;
    private final Optional<String> inputProfileId;
    private final DateTime lastSeenAt;
    private final DateTime createdAt;
    private final Set<MetricDto> metrics;

    /**
     * No checks happen here. id may be null, and the other fields are non-null only because the
     * Builder setters and build() enforce it.
     */
    private AutoValue_ForwarderDto(
            @Nullable String id,
            String title,
            Optional<String> description,
            String nodeId,
            Optional<String> hostname,
            Optional<String> inputProfileId,
            DateTime lastSeenAt,
            DateTime createdAt,
            Set<MetricDto> metrics) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.nodeId = nodeId;
        this.hostname = hostname;
        this.inputProfileId = inputProfileId;
        this.lastSeenAt = lastSeenAt;
        this.createdAt = createdAt;
        this.metrics = metrics;
    }

    @Id
    @ObjectId
    @Nullable
    @JsonProperty(ForwarderDto.ID)
    @Override
    public String id() {
        return id;
    }

    @JsonProperty(ForwarderDto.TITLE)
    @Override
    public String title() {
        return title;
    }

    @JsonProperty(ForwarderDto.DESCRIPTION)
    @Override
    public Optional<String> description() {
        return description;
    }

    @JsonProperty(ForwarderDto.NODE_ID)
    @Override
    public String nodeId() {
        return nodeId;
    }

    @JsonProperty(ForwarderDto.HOSTNAME)
    @Override
    public Optional<String> hostname() {
        return hostname;
    }

    @JsonProperty(ForwarderDto.INPUT_PROFILE_ID)
    @Override
    public Optional<String> inputProfileId() {
        return inputProfileId;
    }

    @JsonProperty(ForwarderDto.LAST_SEEN_AT)
    @Override
    public DateTime lastSeenAt() {
        return lastSeenAt;
    }

    @JsonProperty(ForwarderDto.CREATED_AT)
    @Override
    public DateTime createdAt() {
        return createdAt;
    }

    /**
     * Tagged with DBView instead of the class-level HttpView. Jackson writes it only when the
     * active view is DBView or a subtype of it, and always when no view is active.
     */
    @JsonProperty(ForwarderDto.METRICS)
    @JsonView(ForwarderView.DBView.class)
    @Override
    public Set<MetricDto> metrics() {
        return metrics;
    }

    /**
     * Optional fields print in Optional's own form, for example "hostname=Optional[h1]" or
     * "hostname=Optional.empty".
     */
    @Override
    public String toString() {
        return "ForwarderDto{"
                + "id=" + id
                + ", title=" + title
                + ", description=" + description
                + ", nodeId=" + nodeId
                + ", hostname=" + hostname
                + ", inputProfileId=" + inputProfileId
                + ", lastSeenAt=" + lastSeenAt
                + ", createdAt=" + createdAt
                + ", metrics=" + metrics
                + "}";
    }

    /**
     * Accepts any ForwarderDto and compares through its accessors, not its fields. Only id is
     * compared null-safely, since the setters and build() keep every other field non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ForwarderDto) {
            ForwarderDto that = (ForwarderDto) o;
            return ((this.id == null) ? (that.id() == null) : this.id.equals(that.id()))
                    && this.title.equals(that.title())
                    && this.description.equals(that.description())
                    && this.nodeId.equals(that.nodeId())
                    && this.hostname.equals(that.hostname())
                    && this.inputProfileId.equals(that.inputProfileId())
                    && this.lastSeenAt.equals(that.lastSeenAt())
                    && this.createdAt.equals(that.createdAt())
                    && this.metrics.equals(that.metrics());
        }
        return false;
    }

    /**
     * Starts at 1 and, for each field in the same order as equals, multiplies by 1000003 and XORs
     * in that field's hash. A null id adds 0. Overflow just wraps. For example, the first step
     * gives 1 * 1000003 = 1000003, which is then XORed with id's hash.
     */
    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (id == null) ? 0 : this.id.hashCode();
        h$ *= 1000003;
        h$ ^= this.title.hashCode();
        h$ *= 1000003;
        h$ ^= this.description.hashCode();
        h$ *= 1000003;
        h$ ^= this.nodeId.hashCode();
        h$ *= 1000003;
        h$ ^= this.hostname.hashCode();
        h$ *= 1000003;
        h$ ^= this.inputProfileId.hashCode();
        h$ *= 1000003;
        h$ ^= this.lastSeenAt.hashCode();
        h$ *= 1000003;
        h$ ^= this.createdAt.hashCode();
        h$ *= 1000003;
        h$ ^= this.metrics.hashCode();
        return h$;
    }

    /**
     * Lets a caller copy a record with changes, as updateForwarderHostnameIfChanged does with the
     * hostname. The source record itself is never altered.
     */
    @Override
    public ForwarderDto.Builder toBuilder() {
        return new AutoValue_ForwarderDto.Builder(this);
    }

    /**
     * Mutable and not synchronized, so one builder should be used by one thread.
     */
    static final class Builder extends ForwarderDto.Builder {
        private String id;
        private String title;
        /**
         * Optional fields default to empty, so build() does not need to check them.
         */
        private Optional<String> description = Optional.empty();
        private String nodeId;
        private Optional<String> hostname = Optional.empty();
        private Optional<String> inputProfileId = Optional.empty();
        private DateTime lastSeenAt;
        private DateTime createdAt;
        /**
         * Has no default here; ForwarderDto.Builder.create() sets it to an empty set right after
         * construction.
         */
        private Set<MetricDto> metrics;
        /**
         * Used by ForwarderDto.Builder.create().
         */
        Builder() {
        }
        /**
         * Copies every field, including a null id, so build() on the copy succeeds whenever the
         * source was valid.
         */
        private Builder(ForwarderDto source) {
            id = source.id();
            title = source.title();
            description = source.description();
            nodeId = source.nodeId();
            hostname = source.hostname();
            inputProfileId = source.inputProfileId();
            lastSeenAt = source.lastSeenAt();
            createdAt = source.createdAt();
            metrics = source.metrics();
        }
        @Override
        public ForwarderDto.Builder id(String id) {
            this.id = id;
            return this;
        }
        @Override
        public ForwarderDto.Builder title(String title) {
            // Each setter fails at once with a NullPointerException naming the field, rather than
            // later in build().
            if (title == null) {
                throw new NullPointerException("Null title");
            }
            this.title = title;
            return this;
        }
        @Override
        public ForwarderDto.Builder description(Optional<String> description) {
            if (description == null) {
                throw new NullPointerException("Null description");
            }
            this.description = description;
            return this;
        }
        @Override
        public ForwarderDto.Builder nodeId(String nodeId) {
            if (nodeId == null) {
                throw new NullPointerException("Null nodeId");
            }
            this.nodeId = nodeId;
            return this;
        }
        @Override
        public ForwarderDto.Builder hostname(Optional<String> hostname) {
            if (hostname == null) {
                throw new NullPointerException("Null hostname");
            }
            this.hostname = hostname;
            return this;
        }
        @Override
        public ForwarderDto.Builder inputProfileId(Optional<String> inputProfileId) {
            if (inputProfileId == null) {
                throw new NullPointerException("Null inputProfileId");
            }
            this.inputProfileId = inputProfileId;
            return this;
        }
        @Override
        public ForwarderDto.Builder lastSeenAt(DateTime lastSeenAt) {
            if (lastSeenAt == null) {
                throw new NullPointerException("Null lastSeenAt");
            }
            this.lastSeenAt = lastSeenAt;
            return this;
        }
        @Override
        public ForwarderDto.Builder createdAt(DateTime createdAt) {
            if (createdAt == null) {
                throw new NullPointerException("Null createdAt");
            }
            this.createdAt = createdAt;
            return this;
        }
        @Override
        public ForwarderDto.Builder metrics(Set<MetricDto> metrics) {
            if (metrics == null) {
                throw new NullPointerException("Null metrics");
            }
            this.metrics = metrics;
            return this;
        }
        @Override
        public ForwarderDto build() {
            // Collects every missing required field (title, nodeId, lastSeenAt, createdAt,
            // metrics) before throwing, so one exception lists them all. For example, a builder
            // made by create() with only title and nodeId set fails with "Missing required
            // properties: lastSeenAt createdAt". id, description, hostname and inputProfileId are
            // never required.
            String missing = "";
            if (this.title == null) {
                missing += " title";
            }
            if (this.nodeId == null) {
                missing += " nodeId";
            }
            if (this.lastSeenAt == null) {
                missing += " lastSeenAt";
            }
            if (this.createdAt == null) {
                missing += " createdAt";
            }
            if (this.metrics == null) {
                missing += " metrics";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_ForwarderDto(
                    this.id,
                    this.title,
                    this.description,
                    this.nodeId,
                    this.hostname,
                    this.inputProfileId,
                    this.lastSeenAt,
                    this.createdAt,
                    this.metrics);
        }
    }

}
