/*
 * Binder interface with no methods of its own, providing only the Stub base and the Proxy wrapper.
 * asInterface returns null for a null binder. It returns the local object when the binder lives in
 * this process and implements the interface, and otherwise a Proxy that simply holds the remote
 * binder.
 */
package com.torrofen.printingsdk;

import android.os.IInterface;

public interface IDiscoverCloudListener extends IInterface {
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.printingsdk.IDiscoverCloudListener
  {
    /**
     * asInterface looks the local interface up by this string, and the Stub constructor registers
     * itself under it.
     */
    private static final java.lang.String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverCloudListener";
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.torrofen.printingsdk.IDiscoverCloudListener interface,
     * generating a proxy if needed.
     */
    public static com.torrofen.printingsdk.IDiscoverCloudListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.printingsdk.IDiscoverCloudListener))) {
        return ((com.torrofen.printingsdk.IDiscoverCloudListener)iin);
      }
      return new com.torrofen.printingsdk.IDiscoverCloudListener.Stub.Proxy(obj);
    }
    private static class Proxy implements com.torrofen.printingsdk.IDiscoverCloudListener
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
    }
  }
}
