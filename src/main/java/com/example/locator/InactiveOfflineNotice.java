/*
 * Posts the same "License not activated" dialog as InactiveLicenseNotice, built from stored
 * preferences when no network was available.
 */
package com.example.locator;

class InactiveOfflineNotice implements Runnable {
    final LicenseCheckTask task; final String expDate;
    InactiveOfflineNotice(LicenseCheckTask licenseCheckTask, String expirationDate) {task=licenseCheckTask;expDate=expirationDate;}
    @Override public void run() {
        task.owner.showLicenseDialog(expDate,task.mac,true);
    }
}
