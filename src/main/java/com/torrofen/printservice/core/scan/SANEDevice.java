package com.torrofen.printservice.core.scan;

/**
 * A scanner reported by the SANE library: its device name ("backend:address"), vendor, model and
 * type. Created by the native side.
 */
public class SANEDevice {
	public String name;
	public String vendor;
	public String model;
	public String type;

	public SANEDevice(String name, String vendor, String model, String type) {
		this.name = name;
		this.vendor = vendor;
		this.model = model;
		this.type = type;
	}
}
