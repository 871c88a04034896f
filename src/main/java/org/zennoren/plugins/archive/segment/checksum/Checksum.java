/*
 * Immutable pair of a hex hash and the algorithm that produced it, together with the algorithms
 * themselves. Each algorithm can wrap a segment's output stream so that the hash is computed over
 * the bytes as they pass through. The hash is recorded in the segment's collected metadata once
 * the stream closes.
 */
package org.zennoren.plugins.archive.segment.checksum;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.hash.HashingOutputStream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;

/**
 * The checksum of a segment file as stored, hex encoded.
 */
@AutoValue
public abstract class Checksum {
    @JsonProperty("value")
    public abstract String value();

    @JsonProperty("type")
    public abstract Type type();

    @JsonCreator
    public static Checksum of(@JsonProperty("value") String value, @JsonProperty("type") Type type) {
        return new AutoValue_Checksum(value, type);
    }

    public enum Type {
        CRC32(Hashing.crc32()),
        SHA256(Hashing.sha256());

        private final HashFunction hashFunction;

        Type(HashFunction hashFunction) {
            this.hashFunction = hashFunction;
        }

        /**
         * Hashes everything written through the returned stream; on close the segment gets the
         * hash.
         */
        public OutputStream wrapStream(OutputStream outputStream, SegmentMetadataCollector.Metadata segment) {
            // The hash covers only bytes written through this wrapper, so where it sits in the
            // stream chain decides which bytes are hashed.
            final HashingOutputStream hashing = new HashingOutputStream(hashFunction, outputStream);
            return new FilterOutputStream(hashing) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Passes the whole range in one call instead of using FilterOutputStream's
                    // byte-by-byte default.
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    // Closing first flushes and closes the inner streams, so the hash includes
                    // every byte before it is read. Guava prints the hash as lowercase hex.
                    super.close();
                    segment.setHash(hashing.hash().toString());
                }
            };
        }
    }
}
