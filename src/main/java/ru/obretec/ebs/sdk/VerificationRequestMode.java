package ru.obretec.ebs.sdk;

/**
 * Launch application mode.
 */
public enum VerificationRequestMode {

    /**
     * Start verification in automatic mode. If the application is not installed, the installation
     * dialog of the application will be shown.
     */
    AUTOMATIC,

    /**
     * Start verification in custom launch mode. This method will not automatically show a dialog
     * to install the app if it is not installed to the device.
     */
    CUSTOM
}
