/*
 * Asks the license service, on each call, whether a valid license for "archive" exists.
 */
package org.zennoren.plugins.archive.license;

import javax.inject.Inject;

import org.graylog2.license.LicenseService;

/**
 * Archiving needs a valid licence for it.
 */
public class ArchiveLicenseCheck {
    private final LicenseService licenseService;

    @Inject
    public ArchiveLicenseCheck(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public boolean isValid() {
        return licenseService.hasValidLicense("archive");
    }
}
