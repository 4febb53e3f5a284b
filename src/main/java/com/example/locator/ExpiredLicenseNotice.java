/*
 * Runnable for the UI thread that shows the non-cancelable "License expired!" dialog with the
 * expiry date and the task's MAC.
 */
package com.example.locator;

class ExpiredLicenseNotice implements Runnable {
    final LicenseCheckTask task; final String expDate;
    ExpiredLicenseNotice(LicenseCheckTask licenseCheckTask, String expirationDate) {task=licenseCheckTask;
        expDate=expirationDate;}
    @Override public void run() {
        task.owner.showLicenseDialog(expDate,task.mac,false);
    }
}
