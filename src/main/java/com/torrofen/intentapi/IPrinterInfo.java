/*
 * Lets another process inspect and change the current printer over Binder. A service subclasses
 * Stub and implements the nine methods. onTransact reads each call's arguments from data in
 * declaration order, invokes the method, and writes a no-exception header followed by the result.
 * Options and values cross as Parcelables behind a 1/0 null marker, lists cross as typed lists,
 * and the printer context crosses as a live binder.
 */
package com.torrofen.intentapi;

import java.util.List;

/**
 * The current printer as the intent API shows it: codes follow the declaration order, getDescription = 1
 * to setOption = 9.
 */
public interface IPrinterInfo extends android.os.IInterface
{
  public String getDescription();
  public String getName();
  public PrinterOptionValue getOptionValue(PrinterOption option);
  public List<PrinterOptionValue> getOptionValueList(PrinterOption option);
  public List<PrinterOption> getOptions();
  public String getOwner();
  public IPrinterContext getPrinterContext();
  public int getType();
  public boolean setOption(PrinterOption option, PrinterOptionValue optionValue);
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.intentapi.IPrinterInfo
  {
    /**
     * Token that every caller must write first. It is checked by enforceInterface and echoed for
     * INTERFACE_TRANSACTION.
     */
    private static final java.lang.String DESCRIPTOR = "com.torrofen.intentapi.IPrinterInfo";
    public Stub()
    {
      // Lets queryLocalInterface return this object, so callers in the same process skip
      // parceling.
      this.attachInterface(this, DESCRIPTOR);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case 1: {
          data.enforceInterface(DESCRIPTOR);
          String _result = this.getDescription();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case 2: {
          data.enforceInterface(DESCRIPTOR);
          String _result = this.getName();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case 3: {
          data.enforceInterface(DESCRIPTOR);
          // A leading int of 0 means the caller passed null, so getOptionValue receives null and
          // no PrinterOption is read.
          PrinterOption _arg0 = data.readInt() != 0 ? PrinterOption.CREATOR.createFromParcel(data) : null;
          PrinterOptionValue _result = this.getOptionValue(_arg0);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            // The result is written with the same 1/0 marker convention as the argument, so the
            // caller reads the marker before the id and name.
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case 4: {
          data.enforceInterface(DESCRIPTOR);
          PrinterOption _arg0 = data.readInt() != 0 ? PrinterOption.CREATOR.createFromParcel(data) : null;
          List<PrinterOptionValue> _result = this.getOptionValueList(_arg0);
          reply.writeNoException();
          // writeTypedList writes a null list as length -1, and otherwise writes the size followed
          // by each element with its own null marker.
          reply.writeTypedList(_result);
          return true;
        }
        case 5: {
          data.enforceInterface(DESCRIPTOR);
          List<PrinterOption> _result = this.getOptions();
          reply.writeNoException();
          reply.writeTypedList(_result);
          return true;
        }
        case 6: {
          data.enforceInterface(DESCRIPTOR);
          String _result = this.getOwner();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case 7: {
          data.enforceInterface(DESCRIPTOR);
          IPrinterContext _result = this.getPrinterContext();
          reply.writeNoException();
          // The context is sent as a binder, not copied. The caller gets a handle whose calls run
          // in this process, and a null context is sent as a null binder.
          reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
          return true;
        }
        case 8: {
          data.enforceInterface(DESCRIPTOR);
          int _result = this.getType();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case 9: {
          data.enforceInterface(DESCRIPTOR);
          // The option and the value are read in this order, each behind its own null marker. The
          // sender must write them in the same order, or the value bytes would be parsed as an
          // option.
          PrinterOption _arg0 = data.readInt() != 0 ? PrinterOption.CREATOR.createFromParcel(data) : null;
          PrinterOptionValue _arg1 = data.readInt() != 0 ? PrinterOptionValue.CREATOR.createFromParcel(data) : null;
          boolean _result = this.setOption(_arg0, _arg1);
          reply.writeNoException();
          // The boolean travels as an int: 1 for true, 0 for false.
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
  }
}
