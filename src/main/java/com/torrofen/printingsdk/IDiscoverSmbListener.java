/*
 * Binder callback interface that reports a start, a showAuthorization request, lists of SmbFile
 * objects, lists of Printer objects and a final Result. Proxy methods marshal the token and
 * arguments under codes 1 start, 2 showAuthorization, 3 smbFilesFound, 4 printerFound and 5
 * finish. Stub.onTransact unmarshals them in the same order and calls the implementation. This
 * interface has its own descriptor, so enforceInterface rejects parcels built for
 * IDiscoverListener even where the codes overlap. When transact returns false and sDefaultImpl is
 * set, the Proxy calls the fallback instead.
 */
package com.torrofen.printingsdk;

public interface IDiscoverSmbListener extends android.os.IInterface
{
  public void finish(com.torrofen.printingsdk.Result result) throws android.os.RemoteException;
  public void printerFound(java.util.List<com.torrofen.printingsdk.Printer> printer) throws android.os.RemoteException;
  public void showAuthorization() throws android.os.RemoteException;
  public void smbFilesFound(java.util.List<com.torrofen.printingsdk.SmbFile> folders) throws android.os.RemoteException;
  public void start() throws android.os.RemoteException;
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.printingsdk.IDiscoverSmbListener
  {
    /**
     * Registered by the Stub constructor and checked by asInterface and by every enforceInterface
     * call.
     */
    private static final java.lang.String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverSmbListener";
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.torrofen.printingsdk.IDiscoverSmbListener interface,
     * generating a proxy if needed.
     */
    public static com.torrofen.printingsdk.IDiscoverSmbListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.printingsdk.IDiscoverSmbListener))) {
        return ((com.torrofen.printingsdk.IDiscoverSmbListener)iin);
      }
      return new com.torrofen.printingsdk.IDiscoverSmbListener.Stub.Proxy(obj);
    }
    /**
     * Returns the fallback the Proxy uses when a transaction goes unhandled, or null if none is
     * set.
     */
    public static com.torrofen.printingsdk.IDiscoverSmbListener getDefaultImpl() {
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
          // Each case checks the token first, so a mismatched caller fails before any argument is
          // read.
          data.enforceInterface(DESCRIPTOR);
          this.start();
          reply.writeNoException();
          return true;
        }
        case 2:
        {
          data.enforceInterface(DESCRIPTOR);
          // Carries no arguments, so only the token is checked before the call.
          this.showAuthorization();
          reply.writeNoException();
          return true;
        }
        case 3:
        {
          data.enforceInterface(DESCRIPTOR);
          // A null list sent by the Proxy arrives here as null.
          this.smbFilesFound(data.createTypedArrayList(com.torrofen.printingsdk.SmbFile.CREATOR));
          reply.writeNoException();
          return true;
        }
        case 4:
        {
          data.enforceInterface(DESCRIPTOR);
          // Printers use code 4 here, where IDiscoverListener uses code 2.
          this.printerFound(data.createTypedArrayList(com.torrofen.printingsdk.Printer.CREATOR));
          reply.writeNoException();
          return true;
        }
        case 5:
        {
          data.enforceInterface(DESCRIPTOR);
          // A 0 flag passes null to finish; otherwise a Result is read from the rest of the
          // parcel.
          com.torrofen.printingsdk.Result _arg0 = (0 != data.readInt()) ? com.torrofen.printingsdk.Result.CREATOR.createFromParcel(data) : null;
          this.finish(_arg0);
          reply.writeNoException();
          return true;
        }
      }
      // Unknown codes fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements com.torrofen.printingsdk.IDiscoverSmbListener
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
          // This presence flag must be written before the Result, because case 5 reads it first.
          if ((result!=null)) {
            _data.writeInt(1);
            result.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // A two-way call: it blocks until the reply, and readException below rethrows a remote
          // failure.
          boolean _status = mRemote.transact(5, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().finish(result);
            return;
          }
          _reply.readException();
        }
        finally {
          // Recycling in finally returns both parcels to the pool even on exceptions.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void printerFound(java.util.List<com.torrofen.printingsdk.Printer> printer) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedList(printer);
          // Sent under code 4, matching the printerFound case in onTransact.
          boolean _status = mRemote.transact(4, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().printerFound(printer);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void showAuthorization() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Sent under code 2 with only the token in the parcel.
          boolean _status = mRemote.transact(2, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().showAuthorization();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void smbFilesFound(java.util.List<com.torrofen.printingsdk.SmbFile> folders) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedList(folders);
          // Sent under code 3, matching the smbFilesFound case.
          boolean _status = mRemote.transact(3, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().smbFilesFound(folders);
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
          // Sent under code 1 with only the token in the parcel.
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
      public static com.torrofen.printingsdk.IDiscoverSmbListener sDefaultImpl;
    }
  }
}
