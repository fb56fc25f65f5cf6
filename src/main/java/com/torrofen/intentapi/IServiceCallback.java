/*
 * Carries the service's questions and progress reports back to its client over Binder. asInterface
 * turns a received binder into either the local object or a Proxy. Each Proxy method writes the
 * interface token and its arguments into a pooled parcel and makes a synchronous transact. It then
 * reads the exception header and any result from the reply. If transact returns false and a
 * default implementation has been set, the call goes to that implementation instead.
 */
package com.torrofen.intentapi;


/**
 * Questions and reports of the service to its client: onLibraryDownload = 1 (percent),
 * onPasswordRequired = 2 (document password) and onRenderLibraryCheck = 3 (whether to go on).
 */
public interface IServiceCallback extends android.os.IInterface
{
  public void onLibraryDownload(int percent) throws android.os.RemoteException;
  public String onPasswordRequired() throws android.os.RemoteException;
  public boolean onRenderLibraryCheck(boolean renderingInstalled, boolean fontsInstalled) throws android.os.RemoteException;
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.intentapi.IServiceCallback
  {
    /**
     * Token written at the head of each outgoing call, so the receiving side can check it.
     */
    private static final java.lang.String DESCRIPTOR = "com.torrofen.intentapi.IServiceCallback";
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
    public static com.torrofen.intentapi.IServiceCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface returns the object that attached itself under DESCRIPTOR, which only
      // happens when the binder lives in this process.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.intentapi.IServiceCallback))) {
        return ((com.torrofen.intentapi.IServiceCallback)iin);
      }
      return new com.torrofen.intentapi.IServiceCallback.Stub.Proxy(obj);
    }
    /**
     * Used in place of the remote when transact returns false.
     */
    public static com.torrofen.intentapi.IServiceCallback getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    /**
     * Client-side marshaller. Each method maps to one transaction code and keeps the argument
     * order fixed.
     */
    private static class Proxy implements com.torrofen.intentapi.IServiceCallback
    {
      /**
       * Binder of the remote callback. Every call is sent through it.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public void onLibraryDownload(int percent) throws android.os.RemoteException
      {
        // Parcels come from a shared pool. The finally block returns both even when transact or
        // readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(percent);
          // Flags 0 make this a blocking call that waits for the reply. transact returns false
          // when the other side did not handle code 1.
          boolean _status = mRemote.transact(1, _data, _reply, 0);
          // The fallback runs only when transact reports false and sDefaultImpl is non-null.
          // Otherwise the reply is read as usual.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onLibraryDownload(percent);
            return;
          }
          // readException rethrows an exception that the remote side recorded in the reply header,
          // such as a SecurityException.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public String onPasswordRequired() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(2, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().onPasswordRequired();
          }
          _reply.readException();
          // The password string comes back as the reply's only value, and it may be null.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean onRenderLibraryCheck(boolean renderingInstalled, boolean fontsInstalled) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The two booleans go as ints in parameter order. For example, rendering installed and
          // fonts missing writes 1 and then 0.
          _data.writeInt(renderingInstalled ? 1 : 0);
          _data.writeInt(fontsInstalled ? 1 : 0);
          boolean _status = mRemote.transact(3, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().onRenderLibraryCheck(renderingInstalled, fontsInstalled);
          }
          _reply.readException();
          // Any non-zero int is read as true.
          _result = _reply.readInt() != 0;
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public android.os.IBinder asBinder()
      {
        // Returns the remote binder, so passing this proxy to another call forwards the original
        // binder.
        return mRemote;
      }
      /**
       * Shared by every Proxy of this interface. It has no initializer, so it starts null and no
       * fallback happens until it is set.
       */
      public static com.torrofen.intentapi.IServiceCallback sDefaultImpl;
    }
  }
}
