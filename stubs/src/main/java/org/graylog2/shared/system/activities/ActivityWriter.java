// Stand-in for the host's ActivityWriter: logs system activities.
package org.graylog2.shared.system.activities;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ActivityWriter {
    private static final Logger LOG = LoggerFactory.getLogger(ActivityWriter.class);

    public void write(Activity activity) {
        LOG.info("Activity: {}", activity);
    }
}
