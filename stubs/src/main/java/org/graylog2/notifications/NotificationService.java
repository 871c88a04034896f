// Stand-in for the host's NotificationService: logs published notifications and keeps them.
package org.graylog2.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NotificationService {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);

    private final List<Notification> published = new CopyOnWriteArrayList<>();

    public Notification buildNow() {
        return new Notification();
    }

    /**
     * Always publishes and returns true; the host's version skips and returns false when a
     * notification of that type already exists.
     */
    public boolean publishIfFirst(Notification notification) {
        LOG.warn("Notification: {}", notification);
        published.add(notification);
        return true;
    }

    public List<Notification> published() {
        return published;
    }
}
