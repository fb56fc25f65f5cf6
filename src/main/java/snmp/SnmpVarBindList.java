package snmp;

import java.util.ArrayList;

/**
 * A SEQUENCE of values: the variable bindings of a PDU, and every other sequence a message holds.
 * Its items are Long (INTEGER, counters, time ticks), String (OCTET STRING read as ISO-8859-1,
 * IpAddress as dotted text), SnmpNull, SnmpOid, SnmpVarBindList and SnmpMessage.
 */
public class SnmpVarBindList extends ArrayList<Object> {
}
