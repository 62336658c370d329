package com.jaltatia.ustore.objectapi;

/**
 * One per-device data record, as PPMAgent.getDeviceData returns them.
 */
public interface DeviceDataRecord {
}
