package com.torrofen.printservice.snmp;

/** A value that cannot be encoded or decoded as SNMP (BER). */
public class SNMPBadValueException extends Exception {
	public SNMPBadValueException(String message) {
		super(message);
	}
}
