/*
 * Lets a driver search report back across a Binder connection: start announces the search, then
 * finish delivers the entries found. An implementation in the same process extends Stub, which
 * registers itself under DESCRIPTOR so that asInterface hands it back unchanged. A binder from
 * another process is wrapped in Proxy, which marshals each call into a Parcel under transaction
 * code 1 or 2 and waits for the reply.
 */
package com.torrofen.printingsdk;

import java.util.List;

/**
 * Callbacks of a driver search: start = 1, then finish = 2 with one entry per transport of the printer.
 */
public interface IFindDriversListener extends android.os.IInterface
{
  public void start() throws android.os.RemoteException;
  public void finish(List<DriversSearchEntry> entries) throws android.os.RemoteException;
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.printingsdk.IFindDriversListener
  {
    /**
     * Written as the interface token at the head of every call and used as the key for
     * attachInterface and queryLocalInterface, so both processes need the identical string.
     */
    private static final java.lang.String DESCRIPTOR = "com.torrofen.printingsdk.IFindDriversListener";
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    public static com.torrofen.printingsdk.IFindDriversListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.printingsdk.IFindDriversListener))) {
        return ((com.torrofen.printingsdk.IFindDriversListener)iin);
      }
      return new com.torrofen.printingsdk.IFindDriversListener.Stub.Proxy(obj);
    }
    public static com.torrofen.printingsdk.IFindDriversListener getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    private static class Proxy implements com.torrofen.printingsdk.IFindDriversListener
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public void start() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make this a two-way call that blocks until the other side replies; a false
          // result with a default implementation set hands the call to that implementation instead
          // of reading the reply.
          boolean _status = mRemote.transact(1, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().start();
            return;
          }
          _reply.readException();
        }
        finally {
          // Recycling in finally returns both parcels to the pool even when transact throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void finish(List<DriversSearchEntry> entries) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The list goes as its size followed by each entry's own writeToParcel output, in list
          // order.
          _data.writeTypedList(entries);
          boolean _status = mRemote.transact(2, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().finish(entries);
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
      public static com.torrofen.printingsdk.IFindDriversListener sDefaultImpl;
    }
  }
}
