/*
 * Binder callback interface that reports a start, lists of found Printer objects and a final
 * Result across processes. Proxy methods write the interface token and arguments into a parcel and
 * send it under a numbered code. Stub.onTransact checks the token, reads the same arguments and
 * calls the local implementation. The codes are 1 for start, 2 for printerFound and 3 for finish,
 * and both sides must use the same numbers. When transact returns false and a default
 * implementation is set, the Proxy calls that instead.
 */
package com.torrofen.printingsdk;

public interface IDiscoverListener extends android.os.IInterface
{
  public void finish(com.torrofen.printingsdk.Result result) throws android.os.RemoteException;
  public void printerFound(java.util.List<com.torrofen.printingsdk.Printer> printers) throws android.os.RemoteException;
  public void start() throws android.os.RemoteException;
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.printingsdk.IDiscoverListener
  {
    private static final java.lang.String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverListener";
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.torrofen.printingsdk.IDiscoverListener interface,
     * generating a proxy if needed.
     */
    public static com.torrofen.printingsdk.IDiscoverListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.printingsdk.IDiscoverListener))) {
        return ((com.torrofen.printingsdk.IDiscoverListener)iin);
      }
      return new com.torrofen.printingsdk.IDiscoverListener.Stub.Proxy(obj);
    }
    /**
     * Fallback the Proxy calls when transact returns false. It is null unless sDefaultImpl has
     * been assigned.
     */
    public static com.torrofen.printingsdk.IDiscoverListener getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    /** Calls from another process: each code is read in the order its Proxy method writes it. */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        // Answers a query for which interface this binder implements.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case 1:
        {
          // enforceInterface throws if the parcel's token does not match DESCRIPTOR, so the method
          // never runs for a foreign caller.
          data.enforceInterface(DESCRIPTOR);
          this.start();
          reply.writeNoException();
          return true;
        }
        case 2:
        {
          data.enforceInterface(DESCRIPTOR);
          // A null list written by the Proxy arrives here as null, not as an empty list.
          this.printerFound(data.createTypedArrayList(com.torrofen.printingsdk.Printer.CREATOR));
          reply.writeNoException();
          return true;
        }
        case 3:
        {
          data.enforceInterface(DESCRIPTOR);
          // A leading int flags presence: 0 passes null to finish, and any other value means a
          // Result follows.
          com.torrofen.printingsdk.Result _arg0 = (0 != data.readInt()) ? com.torrofen.printingsdk.Result.CREATOR.createFromParcel(data) : null;
          this.finish(_arg0);
          reply.writeNoException();
          return true;
        }
      }
      // Codes not listed here go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements com.torrofen.printingsdk.IDiscoverListener
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public void finish(com.torrofen.printingsdk.Result result) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // This presence flag is what case 3 reads before it decides whether to build a Result.
          if ((result!=null)) {
            _data.writeInt(1);
            result.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Flags 0 makes a two-way call, so it waits for the reply, and readException rethrows
          // any exception the remote side reported.
          boolean _status = mRemote.transact(3, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().finish(result);
            return;
          }
          _reply.readException();
        }
        finally {
          // Both parcels are recycled in finally, even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void printerFound(java.util.List<com.torrofen.printingsdk.Printer> printers) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedList(printers);
          boolean _status = mRemote.transact(2, _data, _reply, 0);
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
      @Override public void start() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(1, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().start();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      /**
       * Process-wide fallback shared by every Proxy of this interface.
       */
      public static com.torrofen.printingsdk.IDiscoverListener sDefaultImpl;
    }
  }
}
