/*
 * Lets the printing side ask the client for page images: getPage sends a page index and an
 * optional area and gets back a Bitmap or null. Stub and asInterface return a same-process object
 * directly and wrap a remote binder in Proxy. The proxy's getPage turns a RemoteException into an
 * unchecked one around getPageRemote, the method that does the marshalling.
 */
package com.torrofen.printingsdk;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The client's pages: getPage = 1 renders the given area of a page.
 */
public interface IPrintPage extends android.os.IInterface
{
  public Bitmap getPage(int pageIndex, Rect area);
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.printingsdk.IPrintPage
  {
    private static final java.lang.String DESCRIPTOR = "com.torrofen.printingsdk.IPrintPage";
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    public static com.torrofen.printingsdk.IPrintPage asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.printingsdk.IPrintPage))) {
        return ((com.torrofen.printingsdk.IPrintPage)iin);
      }
      return new com.torrofen.printingsdk.IPrintPage.Stub.Proxy(obj);
    }
    public static com.torrofen.printingsdk.IPrintPage getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    private static class Proxy implements com.torrofen.printingsdk.IPrintPage
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public Bitmap getPage(int pageIndex, Rect area)
      {
        // Declared without RemoteException, so a failed call is rethrown unchecked.
        try {
          return getPageRemote(pageIndex, area);
        } catch (android.os.RemoteException e) {
          throw new RuntimeException(e);
        }
      }
      private Bitmap getPageRemote(int pageIndex, Rect area) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        Bitmap _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pageIndex);
          // A null area is sent as a 0 flag alone; otherwise flag 1 precedes the Rect's fields, so
          // the reader must check the flag before reading a Rect.
          if (area != null) {
            _data.writeInt(1);
            area.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(1, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            // When the call is not handled and a default implementation is set, its result is
            // returned directly; the finally block still recycles both parcels.
            return getDefaultImpl().getPage(pageIndex, area);
          }
          _reply.readException();
          // The reply holds a flag after the exception header: 0 means no bitmap, so the result is
          // null; otherwise the Bitmap follows.
          _result = _reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(_reply) : null;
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
      public static com.torrofen.printingsdk.IPrintPage sDefaultImpl;
    }
  }
}
