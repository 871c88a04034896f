/*
 * Keeps, for each segment name, the metadata that the writing streams fill in, and tracks which
 * segment is being written now. The write side calls newSegment when a file starts. The
 * compression and checksum streams set the size and hash when they close. Afterwards, segments are
 * looked up by name.
 */
package org.zennoren.plugins.archive.segment;

import com.codahale.metrics.Counter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the metadata of the segments of one archive while they are written.
 */
public class SegmentMetadataCollector {
    /**
     * Insertion order is kept, so iteration follows the order in which segments were started. A
     * repeated name replaces the metadata but keeps its first position.
     */
    private final Map<String, Metadata> segments = new LinkedHashMap<>();
    /**
     * Null until the first call to newSegment.
     */
    private Metadata currentSegment;

    public synchronized Metadata newSegment(String segmentName) {
        currentSegment = new Metadata(segmentName);
        segments.put(segmentName, currentSegment);
        return currentSegment;
    }

    public synchronized Metadata getCurrentSegment() {
        return currentSegment;
    }

    public synchronized Metadata getSegment(String segmentName) {
        return segments.get(segmentName);
    }

    public static class Metadata {
        private final String segmentName;
        private final Counter documentCounter = new Counter();
        private volatile long uncompressedSize;
        private volatile String hash;

        public Metadata(String segmentName) {
            this.segmentName = segmentName;
        }

        public String getSegmentName() {
            return segmentName;
        }

        public Counter getDocumentCounter() {
            return documentCounter;
        }

        public long uncompressedSize() {
            return uncompressedSize;
        }

        public void setUncompressedSize(long uncompressedSize) {
            this.uncompressedSize = uncompressedSize;
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }
    }
}
