/*
 * SaneOption mirrors one scanner option reached through SaneNative by a handle and an option
 * index. initOption hands the object to SaneNative.optionDescription, and setOptionDescriptor and
 * setConstraint store the descriptor and the allowed values. readValue pulls the current value
 * into the values list as SaneValue entries. SetValue then replaces or picks the first entry, and
 * commitValue packs every entry into one buffer of size bytes and sends it back. getAllOptions
 * uses option 0, whose value is the option count, to build all the others.
 */
package com.torrofen.printservice.core.printerparameters;

import app.log.AnalyticsTracker;
import app.print.DriverOptionValue;
import app.print.model.BinaryPayload;
import app.scan.ScanOption;

import com.torrofen.printservice.core.scan.SaneNative;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SaneOption implements ScanOption {
	List<BinaryPayload> values = new ArrayList<>();

	private String id;

	private int optionIndex;

	List<BinaryPayload> constraints;

	protected byte constraintType;

	private int capabilities;

	private String title;

	// 0 bool, 1 int, 2 fixed point, 3 string
	private byte type;

	private String description;

	private byte unit;

	private int size;

	/**
	 * Returns null when option 0 cannot be read or its value does not parse as an integer. A count
	 * of 5 gives options 1 to 4, a list of four entries.
	 */
	public static ArrayList<SaneOption> getAllOptions(int handle) {
		ArrayList<SaneOption> options = null;
		SaneOption sopt = new SaneOption();
		int status;
		int opt_count;
		// option 0 holds the number of options
		SaneOption.initOption (handle, 0, sopt);
		status = sopt.readValue (handle);
		if (status == 0) {
			try {
				opt_count = Integer.parseInt (sopt.getValue ().getId ());
			} catch (Exception e) {
				AnalyticsTracker.logError (e);
				return null;
			}
			options = new ArrayList<> (opt_count - 1);
			for (int i = 1; i < opt_count; i++) {
				SaneOption opt = new SaneOption ();
				SaneOption.initOption (handle, i, opt);
				options.add (opt);
			}
		}
		return options;
	}

	/**
	 * The index is stored before the native call, so the option already knows its index when
	 * SaneNative.optionDescription receives it.
	 */
	public static int initOption(int handle, int optionNumber, SaneOption option) {
		option.optionIndex = optionNumber;
		return SaneNative.optionDescription (handle, optionNumber, option);
	}

	/**
	 * Uses values.set, so values must already hold an entry, for example from readValue. A value
	 * with no matching list entry, or an unrecognised constraint type, returns false.
	 */
	public boolean SetValue(String value) throws SaneNative.SaneException {
		boolean success = false;
		if (isSettable ()) {
			if (constraintType == 0 || constraintType == 1) {
				values.set (0, new SaneValue (type, value));
				success = true;
			} else if (constraintType == 2 || constraintType == 3) {
				// list constraints: the value must match one of the allowed entries
				for (BinaryPayload constraint : constraints) {
					if (value.equals (constraint.getId ())) {
						values.set (0, constraint);
						success = true;
						// A list entry can differ in length from the previous value, so size
						// follows it, which commitValue relies on when it sizes its buffer.
						size = values.get (0).getBytes ().length;
						break;
					}
				}
			}
		} else {
			throw new SaneNative.SaneException();
		}
		return success;
	}

	/**
	 * Range constraints are left untouched. For other types, the first entry whose id equals value
	 * is removed and the method returns true, so it is no longer offered or accepted.
	 */
	public boolean addConstraintException(String value)  {
		if (constraintType != 1) {
			BinaryPayload constraintToBeRemoved = null;
			for (BinaryPayload constraint : constraints) {
				if (constraint.getId ().equals (value)) {
					constraintToBeRemoved = constraint;
					break;
				}
			}
			if (constraintToBeRemoved != null) {
				return constraints.remove (constraintToBeRemoved);
			}
		}
		return false;
	}

	/**
	 * An option that is not settable returns 1 without calling native code. Every entry in values
	 * goes into one buffer, so an int option of size 8 with two 4-byte entries fills it exactly;
	 * entries totalling more than size overflow the buffer.
	 */
	public int commitValue(int handle) throws SaneNative.SaneException {
		int status = 1;
		if (isSettable ()) {
			if (hasValue () && values.size () > 0) {
				ByteBuffer buffer = ByteBuffer.allocate (size);
				for (BinaryPayload value : values) {
					buffer.put (value.getBytes ());
				}
				// action 1: set value
				status = SaneNative.controlOption (handle, optionIndex, 1, buffer.array ());
			} else {
				throw new SaneNative.SaneException();
			}
		}
		return status;
	}

	public int getCap() {
		return capabilities;
	}

	public BinaryPayload getConstraint(int index) {
		return constraints.get (index);
	}

	public int getConstraintCount() {
		return constraints.size ();
	}

	public byte getConstraint_type() {
		return constraintType;
	}

	public String getDesc() {
		return description;
	}

	public String getID() {
		return id;
	}

	@Override
	public String getId() {
		return getID ();
	}

	public BinaryPayload getMaxConstraintValue() {
		// a range constraint stores the maximum first and the minimum second
		if (constraintType == 1) {
			return constraints.get (0);
		} else {
			// List maximum and minimum come from SaneValue.compareTo.
			return Collections.max (constraints);
		}
	}

	public BinaryPayload getMinConstraintValue() {
		if (constraintType == 1) {
			return constraints.get (1);
		} else {
			return Collections.min (constraints);
		}
	}

	public BinaryPayload getMaxPossibleValue() {
		return getMaxConstraintValue ();
	}

	public BinaryPayload getMinPossibleValue() {
		return getMinConstraintValue ();
	}

	public BinaryPayload getScannerOptionValue() {
		return values.get (0);
	}

	public int getSize() {
		return size;
	}

	public String getTitle() {
		return title;
	}

	public byte getType() {
		return type;
	}

	public byte getUnit() {
		return unit;
	}

	@Override
	public DriverOptionValue getValue() {
		// Types 0 to 3 return the first entry, or null when nothing has been read yet.
		if (hasValue() && values.size() > 0) {
			return values.get (0);
		} else {
			return null;
		}
	}

	/**
	 * An index past the end throws SaneException, while an option whose type carries no value
	 * returns null.
	 */
	public BinaryPayload getValue(int index) throws SaneNative.SaneException {
		if (hasValue ()) {
			if (index < values.size ()) {
				return (SaneValue) values.get (index);
			} else {
				throw new SaneNative.SaneException ();
			}
		} else {
			return null;
		}
	}

	@Override
	public List<DriverOptionValue> getValuesList() {
		List<DriverOptionValue> list;
		// If constraints is null, iterating it throws, and the method logs the error and returns
		// null instead of an empty list.
		try {
			list = new ArrayList<> ();
			for (BinaryPayload constraint : constraints) {
				list.add (constraint);
			}
		} catch (Exception e) {
			AnalyticsTracker.logError (e);
			list = null;
		}
		return list;
	}

	public int getValuesCount() {
		return values.size ();
	}

	public boolean hasValue() {
		// Only bool, int, fixed and string options hold a value.
		return (type == 0 || type == 2 || type == 1 || type == 3);
	}

	public boolean isActive() {
		// Bit 0x20 marks the option inactive, so a clear bit means active.
		return (capabilities & 0x20) == 0;
	}

	public boolean isAdvanced() {
		return (capabilities & 0x40) != 0;
	}

	public boolean isAutomatic() {
		return (capabilities & 0x10) != 0;
	}

	public boolean isEmulated() {
		return (capabilities & 8) != 0;
	}

	public boolean isSettable() {
		return (capabilities & 1) != 0;
	}

	/**
	 * Returns 1 without a native call for types outside 0 to 3, and otherwise returns the native
	 * status.
	 */
	public int readValue(int handle) {
		int status = 1;
		int i;
		byte[] data;
		// types 4 and 5 carry no value
		if (type != 4 && type != 5) {
			if (type != 0 && type != 1 && type != 2 && type != 3) {
				return status;
			} else if (type == 0) {
				// Bool values take one native word, whose size SaneNative reports.
				data = new byte[SaneNative.wordSize()];
			}  else {
				data = new byte[size];
				for (i = 0; i < size; i++) {
					data[i] = 0;
				}
			}
			// action 0: get value
			status = SaneNative.controlOption (handle, optionIndex, 0, data);
			if (status == 0) {
				if (type == 0) {
					// Entries are inserted at the front, so after a repeat read the new values
					// come before the ones kept from earlier reads.
					values.add (0, new SaneValue (type, data));
				} else if (type == 3) {
					values.add (0, new SaneValue (type, data));
				} else if (type == 1 || type == 2) {
					// int and fixed options may hold several 4-byte words
					for (i = 0; i < size / 4; i++) {
						byte[] value = new byte[4];
						for (int j = 0; j < 4; j++) {
							value[j] = data[i * 4 + j];
						}
						values.add (i, new SaneValue (type, value));
					}
				}
			}
		}
		return status;
	}

	public int setAuto(int handle) {
		// action 2: set automatically
		return SaneNative.controlOption (handle, optionIndex, 2, null);
	}

	/**
	 * A string constraint copies size + 1 bytes and a numeric or bool one copies 4, so data must
	 * be at least that long. Other types copy nothing.
	 */
	public void setConstraint(int constraint, byte[] data) {
		int constraintSize = 0;
		if (type == 3) {
			constraintSize = size + 1;
		} else if (type == 1 || type == 2 || type == 0) {
			constraintSize = 4;
		}
		byte[] value = new byte[constraintSize];
		for (int i = 0; i < constraintSize; i++) {
			value[i] = data[i];
		}
		// constraints exists only when setOptionDescriptor saw a non-zero constraint count.
		constraints.add (new SaneValue (type, value));
	}

	public void setOptionDescriptor(String id, String title, String description, byte type, byte unit, int size, int capabilities, byte constraintType, int constraintsCount) {
		// A null id becomes an empty string.
		if (id == null) {
			id = "";
		}
		this.id = id;
		this.title = new String (id);
		this.description = new String (description);
		this.type = type;
		this.unit = unit;
		this.size = size;
		this.capabilities = capabilities;
		this.constraintType = constraintType;
		// With a count of zero the constraints list stays null.
		if (constraintsCount != 0) {
			this.constraints = new ArrayList<> ();
		}
	}
}
