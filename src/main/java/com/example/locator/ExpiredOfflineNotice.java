/*
 * Posts the same dialog as ExpiredLicenseNotice, but is used when the expiry comes from stored
 * preferences because no network was available.
 */
package com.example.locator;

class ExpiredOfflineNotice implements Runnable {
    final LicenseCheckTask task; final String expDate;
    ExpiredOfflineNotice(LicenseCheckTask licenseCheckTask, String expirationDate) {task=licenseCheckTask;expDate=expirationDate;}
    @Override public void run() {
        task.owner.showLicenseDialog(expDate,task.mac,false);
    }
}
