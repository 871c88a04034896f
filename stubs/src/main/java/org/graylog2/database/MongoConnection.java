// Stand-in for the host server's MongoConnection: the host's MongoDB database.
package org.graylog2.database;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class MongoConnection {
    private final DB database;

    @Inject
    public MongoConnection(@Named("mongodb_uri") String mongodbUri) {
        final MongoClientURI uri = new MongoClientURI(mongodbUri);
        this.database = new MongoClient(uri).getDB(uri.getDatabase());
    }

    public DB getDatabase() {
        return database;
    }
}
