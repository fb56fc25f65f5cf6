/*
 * SaneValue holds one option value both as a little-endian byte buffer and as display text. One
 * constructor decodes raw native bytes into text through formatValue. The other encodes user text
 * into bytes, using a 4-byte int for bool and int, 16.16 fixed point, or a zero-terminated UTF-8
 * string. compareTo orders values of the same type, which SaneOption uses to find the minimum and
 * maximum of list constraints.
 */
package com.torrofen.printservice.core.printerparameters;

import app.log.AnalyticsTracker;
import app.print.DriverOptionValue;
import app.print.model.BinaryPayload;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

class SaneValue implements BinaryPayload {
    ByteBuffer buffer;

    String text;

    // 0 bool, 1 int, 2 fixed point, 3 string
    int type;

    @Override
    public int compareTo(DriverOptionValue driverOptionValue) {
        int result = 0;
        // This cast fails for any other DriverOptionValue implementation.
        SaneValue options = (SaneValue) driverOptionValue;
        result = type - options.type;
        if (result == 0) {
            result = text.length() - options.text.length();
            switch (type) {
                case 0: {
                    result = buffer.getInt(0) - options.buffer.getInt(0);
                } break;
                case 1: {
                    if (result == 0 && buffer.capacity() == 4) {
                        result = buffer.getInt(0) - options.buffer.getInt(0);
                    }
                } break;
                case 2: {
                    if (result == 0) {
                        result = (int) ((100.0d * (readFixed(buffer) - readFixed(options.buffer))));
                    }
                } break;
                case 3: {
                    result = getId().compareTo(options.text);
                } break;
                default:
                    result = 0;
            }
        }
        return result;
    }

    SaneValue(int type, byte[] raw) {
        this.type = type;
        // ByteBuffer.wrap shares raw instead of copying it, so later changes to raw show through
        // getBytes.
        buffer = ByteBuffer.wrap(raw);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.text = formatValue(type, raw);
    }

    SaneValue(int type, String text) {
        this.type = type;
        this.text = text;
        if (type == 3) {
            byte[] bytes;
            try {
                bytes = this.text.getBytes ("UTF-8");
            } catch (UnsupportedEncodingException e) {
            	AnalyticsTracker.logError (e);
                bytes = null;
            }
            if (bytes != null) {
                // null-terminated copy of the encoded string
                byte[] data = new byte[bytes.length + 1];
                for (int i = 0; i < bytes.length; i++) {
                    data[i] = bytes[i];
                }
                data[bytes.length] = 0;
                buffer = ByteBuffer.wrap (data);
            } else {
                buffer = null;
            }
        } else if (type == 0) {
            // buffer is always null at this point in the constructor, so a fresh 4-byte buffer is
            // used.
            if (buffer == null) {
                buffer = ByteBuffer.allocate (4);
                buffer.order (ByteOrder.LITTLE_ENDIAN);
            }
            // Only the exact text "true" stores 1, and any other text stores 0.
            buffer.putInt (0, this.text.equals ("true") ? 1 : 0);
        } else if (type == 1) {
            // Text that is not an integer throws NumberFormatException.
            final int value = Integer.parseInt (text);
            buffer = ByteBuffer.allocate (4);
            buffer.order (ByteOrder.LITTLE_ENDIAN);
            buffer.putInt (0, value);
        } else if (type == 2){
            // 16.16 fixed point; a comma is accepted as decimal separator
            final float val = Float.parseFloat (text.replace (",", "."));
            // "1,5" becomes 1.5, and 1.5 * 65536 stores 98304.
            final int value = (int) (val * ((float) 65536));
            buffer = ByteBuffer.allocate (4);
            buffer.order (ByteOrder.LITTLE_ENDIAN);
            buffer.putInt (0, value);
        }
    }

    private static String readCString(byte[] data) {
        // Reads up to the first zero byte, or the whole array if there is none.
        int length = 0;
        while (length < data.length) {
            byte val = data[length];
            if (val == 0) {
                // null terminator of string
                break;
            }
            length++;
        }
        String str;
        try {
            str = new String (data, 0, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        	AnalyticsTracker.logError (e);
            return null;
        }
        return str;
    }

    public static double readFixed(ByteBuffer buffer) {
        // 98304 / 65536 gives 1.5.
        return ((double)(buffer.getInt(0))) / ((double)(1 << 16));
    }

    private static String formatValue(int type, byte[] raw) {
        String result = null;
        ByteBuffer buffer = ByteBuffer.wrap (raw);
        buffer.order (ByteOrder.LITTLE_ENDIAN);
        switch (type) {
            case 0:
                result = buffer.getInt (0) == 0 ? "false" : "true";
                break;
            case 2: {
                // The default locale may print a comma as the decimal separator, which the text
                // constructor accepts when parsing back.
                result = String.format(Locale.getDefault(), "%f", readFixed(buffer));
            } break;    
            case 1: {
                result = String.format("%d", buffer.getInt(0));
            } break;    
            case 3: {
                result = readCString(raw);
            } break;            
        }
        // Types outside 0 to 3 give null text.
        return result;
    }

    @Override
    public byte[] getBytes() {
        // Returns the backing array itself, and for strings built from text this includes the
        // trailing zero.
        return buffer.array();
    }

    @Override
    public String getId() {
        return text;
    }
}
