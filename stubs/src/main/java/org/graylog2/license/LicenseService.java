// Stand-in for the host's licence service. No licence can be installed here: every check refuses.
package org.graylog2.license;

public class LicenseService {
    public boolean hasValidLicense(String feature) {
        return false;
    }
}
