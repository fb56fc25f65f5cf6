/*
 * Sends licence progress to a remote listener over Binder. asInterface wraps a received binder as
 * the local object or as a Proxy. Each Proxy call writes the interface token, plus the Result for
 * finish, and makes a blocking transact. It then reads the exception header from the reply. When
 * transact returns false and sDefaultImpl is set, that implementation receives the call instead.
 */
package com.torrofen.intentapi;


/**
 * Callback through which licence progress is reported: start = 1, serverCheck = 2, and finish = 3
 * with a Result.
 */
public interface ISetLicenseCallback extends android.os.IInterface
{
  public void start() throws android.os.RemoteException;
  public void serverCheck() throws android.os.RemoteException;
  public void finish(Result result) throws android.os.RemoteException;
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.intentapi.ISetLicenseCallback
  {
    /**
     * Token that the Proxy writes first on every transaction, so the receiver can check it.
     */
    private static final java.lang.String DESCRIPTOR = "com.torrofen.intentapi.ISetLicenseCallback";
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
    public static com.torrofen.intentapi.ISetLicenseCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // Only a binder living in this process returns an object here. A remote binder yields null
      // and gets a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.intentapi.ISetLicenseCallback))) {
        return ((com.torrofen.intentapi.ISetLicenseCallback)iin);
      }
      return new com.torrofen.intentapi.ISetLicenseCallback.Stub.Proxy(obj);
    }
    /**
     * Used in place of the remote when transact returns false.
     */
    public static com.torrofen.intentapi.ISetLicenseCallback getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    /**
     * Client-side marshaller. start, serverCheck and finish use codes 1, 2 and 3, and none of them
     * expects a return value.
     */
    private static class Proxy implements com.torrofen.intentapi.ISetLicenseCallback
    {
      /**
       * The listener's binder, through which all three calls are sent.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public void start() throws android.os.RemoteException
      {
        // Both pooled parcels are recycled in the finally block, whatever transact does.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A blocking call with no arguments after the token. A false return means code 1 was not
          // handled.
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
      @Override public void serverCheck() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(2, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().serverCheck();
            return;
          }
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
          // A 1/0 marker lets the receiver tell a null Result from a real one. After a 1,
          // Result.writeToParcel writes the constant name, the type name and the message.
          if (result != null) {
            _data.writeInt(1);
            result.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(3, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            // The fallback receives the same Result object, not a copy made from the parcel.
            getDefaultImpl().finish(result);
            return;
          }
          // Rethrows any exception that the listener recorded in the reply header.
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
       * Static fallback shared by every Proxy. It starts null, so no fallback happens until it is
       * assigned.
       */
      public static com.torrofen.intentapi.ISetLicenseCallback sDefaultImpl;
    }
  }
}
