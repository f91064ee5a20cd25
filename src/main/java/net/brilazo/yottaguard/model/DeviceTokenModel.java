/*
 * Pairs a device token string with an integer platform id.
 */
package net.brilazo.yottaguard.model;

public class DeviceTokenModel {

    public String deviceToken;
    public int platformId;
}
