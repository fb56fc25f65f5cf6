/*
 * Exposes a printer's page geometry over Binder. A service subclasses Stub and supplies the five
 * getters. onTransact maps each incoming transaction code to one getter and writes its value into
 * the reply. Each case checks the interface token first, then writes a no-exception header before
 * the value, so the reading side must consume the header before the result.
 */
package com.torrofen.intentapi;

import android.graphics.Rect;

/**
 * The printer's page geometry: getHResolution = 1, getImageArea = 2, getPaperHeight = 3,
 * getPaperWidth = 4 and getVResolution = 5.
 */
public interface IPrinterContext extends android.os.IInterface
{
  public int getHResolution();
  public Rect getImageArea();
  public int getPaperHeight();
  public int getPaperWidth();
  public int getVResolution();
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.intentapi.IPrinterContext
  {
    /**
     * Interface token. The caller must write this same string first, or enforceInterface rejects
     * the call. It is also the reply to INTERFACE_TRANSACTION.
     */
    private static final java.lang.String DESCRIPTOR = "com.torrofen.intentapi.IPrinterContext";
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
    /**
     * Runs on a Binder thread for each incoming call. Returning true means the code was handled
     * and reply is complete.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case 1: {
          // enforceInterface throws a SecurityException when the token at the head of data differs
          // from DESCRIPTOR, so a mismatched caller never reaches the getter.
          data.enforceInterface(DESCRIPTOR);
          int _result = this.getHResolution();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case 2: {
          data.enforceInterface(DESCRIPTOR);
          Rect _result = this.getImageArea();
          reply.writeNoException();
          // A marker int of 1 or 0 comes before the Rect, so the reader can tell a null area from
          // a zero-sized one. For example, a null area writes only the single int 0.
          if (_result != null) {
            reply.writeInt(1);
            // PARCELABLE_WRITE_RETURN_VALUE marks the Rect as a method result rather than an
            // argument.
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case 3: {
          data.enforceInterface(DESCRIPTOR);
          int _result = this.getPaperHeight();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case 4: {
          data.enforceInterface(DESCRIPTOR);
          int _result = this.getPaperWidth();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case 5: {
          data.enforceInterface(DESCRIPTOR);
          int _result = this.getVResolution();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
      }
      // Other codes go to Binder's own handling, which answers system codes and returns false for
      // the rest.
      return super.onTransact(code, data, reply, flags);
    }
  }
}
