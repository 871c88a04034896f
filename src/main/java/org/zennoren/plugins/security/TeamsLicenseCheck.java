/*
 * Asks the injected LicenseService whether a valid licence exists under the "teams" key; isValid
 * repeats the check on every call and caches nothing.
 */
package org.zennoren.plugins.security;

import javax.inject.Inject;

import org.graylog2.license.LicenseService;

/**
 * Teams need a valid licence for them.
 */
public class TeamsLicenseCheck {
    private final LicenseService licenseService;

    @Inject
    public TeamsLicenseCheck(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public boolean isValid() {
        return licenseService.hasValidLicense("teams");
    }
}
