/*
 * Runnable for the UI thread that shows the "License not activated" dialog with the task's MAC;
 * the date is passed but not shown.
 */
package com.example.locator;

class InactiveLicenseNotice implements Runnable {
    final LicenseCheckTask task; final String expDate;
    InactiveLicenseNotice(LicenseCheckTask licenseCheckTask, String expirationDate) {task=licenseCheckTask;
        expDate=expirationDate;}
    @Override public void run() {
        task.owner.showLicenseDialog(expDate,task.mac,true);
    }
}
