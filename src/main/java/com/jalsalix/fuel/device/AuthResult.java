package com.jalsalix.fuel.device;

/**
 * Plain mutable holder for what the band reports about itself once authenticated, and for the
 * device row fields uploaded to the server.
 */
public class AuthResult {
    public byte[] userToken;
    public String firmwareVersion;
    public String hardwareVersion;
    public String manufacturerName;
    public String model;
    public String serialNumber;
    public String softwareVersion;
    public String name;
    public String uuid;
}
