// Stand-in for the host server's AuditEventSender: logs each audit event and keeps it.
package org.graylog2.audit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AuditEventSender {
    private static final Logger LOG = LoggerFactory.getLogger(AuditEventSender.class);

    private final List<String> events = new CopyOnWriteArrayList<>();

    public void success(AuditActor actor, String type, Map<String, Object> context) {
        record("success", actor, type, context);
    }

    public void failure(AuditActor actor, String type, Map<String, Object> context) {
        record("failure", actor, type, context);
    }

    private void record(String outcome, AuditActor actor, String type, Map<String, Object> context) {
        LOG.info("Audit {} {} by {}: {}", outcome, type, actor, context);
        events.add(outcome + " " + type);
    }

    /** The events sent so far, each as "success TYPE" or "failure TYPE". */
    public List<String> events() {
        return events;
    }
}
