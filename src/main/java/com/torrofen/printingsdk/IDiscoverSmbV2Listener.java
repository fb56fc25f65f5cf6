/*
 * Carries SMB discovery callbacks across processes through Binder. A sender wraps the listener's
 * binder with asInterface; a Proxy writes the interface token and arguments into a Parcel and
 * transacts with a code from 1 to 5, and the receiving Stub's onTransact reads them back in the
 * same order, calls the subclass and writes a reply. Only authRequired returns a value, the
 * credentials string or null, placed after the reply's exception header. When a transaction
 * returns false and a default implementation is set, the Proxy calls that instead.
 */
package com.torrofen.printingsdk;

import java.util.List;

/**
 * SMB v2 discovery callbacks: start = 1, finish = 2, printerFound = 3, smbItemsFound = 4 and authRequired = 5, which
 * returns "domain\\user:password" or null to cancel.
 */
public interface IDiscoverSmbV2Listener extends android.os.IInterface
{
  public void start() throws android.os.RemoteException;
  public void finish(Result result) throws android.os.RemoteException;
  public void printerFound(List<Printer> printers) throws android.os.RemoteException;
  public void smbItemsFound(List<SmbItem> items) throws android.os.RemoteException;
  public String authRequired() throws android.os.RemoteException;
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.printingsdk.IDiscoverSmbV2Listener
  {
    private static final java.lang.String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverSmbV2Listener";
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
     * A binder from the same process is returned as the local object, and a remote one gets a
     * marshaling proxy. A null binder gives null.
     */
    public static com.torrofen.printingsdk.IDiscoverSmbV2Listener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface finds an object only when a Stub constructor attached it in this
      // process; the instanceof check keeps a binder of another interface from being cast.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.printingsdk.IDiscoverSmbV2Listener))) {
        return ((com.torrofen.printingsdk.IDiscoverSmbV2Listener)iin);
      }
      return new com.torrofen.printingsdk.IDiscoverSmbV2Listener.Stub.Proxy(obj);
    }
    /**
     * Used in place of the remote when transact returns false.
     */
    public static com.torrofen.printingsdk.IDiscoverSmbV2Listener getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    /** Calls from another process: each code is read in the order its Proxy method writes it. */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case 1:
        {
          // enforceInterface throws if the caller's token is not this descriptor, so a parcel
          // meant for another interface is not misread.
          data.enforceInterface(DESCRIPTOR);
          this.start();
          reply.writeNoException();
          return true;
        }
        case 2:
        {
          data.enforceInterface(DESCRIPTOR);
          // The int written by Proxy.finish tells whether a Result follows; 0 gives a null result.
          com.torrofen.printingsdk.Result _arg0 = (0 != data.readInt()) ? com.torrofen.printingsdk.Result.CREATOR.createFromParcel(data) : null;
          this.finish(_arg0);
          reply.writeNoException();
          return true;
        }
        case 3:
        {
          data.enforceInterface(DESCRIPTOR);
          // Reads the count and the printers written by writeTypedList; a null list is written
          // with count -1 and arrives as null.
          this.printerFound(data.createTypedArrayList(com.torrofen.printingsdk.Printer.CREATOR));
          reply.writeNoException();
          return true;
        }
        case 4:
        {
          data.enforceInterface(DESCRIPTOR);
          this.smbItemsFound(data.createTypedArrayList(com.torrofen.printingsdk.SmbItem.CREATOR));
          reply.writeNoException();
          return true;
        }
        case 5:
        {
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _result = this.authRequired();
          reply.writeNoException();
          // The credentials or null go after the no-exception header, in the order the Proxy reads
          // them.
          reply.writeString(_result);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements com.torrofen.printingsdk.IDiscoverSmbV2Listener
    {
      /**
       * Binder of the listener in the other process; every call transacts on it.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public void start() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        // The finally block recycles both parcels on every path, including the
        // default-implementation return and a thrown exception.
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(1, _data, _reply, 0);
          // transact returns false when the remote does not handle the code; then the default
          // implementation, if set, takes the call, and without one the code goes on to read the
          // reply.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().start();
            return;
          }
          // Rethrows an exception the remote side reported in the reply header; a reply written
          // with writeNoException passes through.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void finish(Result result) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes 1 and then the Result, or 0 alone for null, matching case 2 of onTransact.
          if (result != null) {
            _data.writeInt(1);
            result.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(2, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().finish(result);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void printerFound(List<Printer> printers) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedList(printers);
          boolean _status = mRemote.transact(3, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().printerFound(printers);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void smbItemsFound(List<SmbItem> items) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedList(items);
          boolean _status = mRemote.transact(4, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().smbItemsFound(items);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public String authRequired() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(5, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().authRequired();
          }
          _reply.readException();
          // Read only after the header check, so an error reply throws before this.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      /**
       * Shared by every proxy of this interface; while it stays null, failed transactions are not
       * redirected.
       */
      public static com.torrofen.printingsdk.IDiscoverSmbV2Listener sDefaultImpl;
    }
  }
}
