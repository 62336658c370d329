/*
 * Declares an agent that takes notifications, runs audits, and stores or fetches device data keyed
 * by device id, app, name and type.
 */
package com.jaltatia.asm.ppm;

import com.jaltatia.ustore.objectapi.DeviceDataRecord;

import java.util.List;

public interface PPMAgent 
{
	void ppmNotify(PPMNotification notify);
	void executeAudit(boolean local);
	public boolean setDeviceData(long deviceId, String app, String name, String data, String type);
	public List<DeviceDataRecord> getDeviceData(long deviceId, String app, String name, String type);
}
