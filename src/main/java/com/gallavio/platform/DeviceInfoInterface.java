package com.gallavio.platform;

/**
 * What the application knows of the device it runs on.
 */
public interface DeviceInfoInterface {

    /**
     * @return the device model
     */
    String getDeviceModel();

    /**
     * @return the device manufacturer
     */
    String getManufacturer();

    /**
     * @return the version of the operating system
     */
    String getOSVersion();

    /**
     * @return the name of the mobile network operator, empty if unknown
     */
    String getCarrier();

    /**
     * @return the identifier of the device's time zone, such as "Europe/Rome"
     */
    String getTimezone();

    /**
     * @return the email address of an account on the device, or null if there is none
     */
    String getEmailAddress();

    /**
     * @return true if the device has a large screen
     */
    boolean isTablet();
}
