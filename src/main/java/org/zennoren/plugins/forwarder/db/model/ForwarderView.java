/*
 * Empty marker classes for Jackson views; the subclassing makes properties tagged HttpView appear
 * when serializing with DBView.
 */
package org.zennoren.plugins.forwarder.db.model;

/**
 * Jackson views of a forwarder: HttpView for REST responses, DBView for what is stored, which also
 * holds everything HttpView shows.
 */
public class ForwarderView {
    public static class HttpView {
    }

    public static class DBView extends HttpView {
    }
}
