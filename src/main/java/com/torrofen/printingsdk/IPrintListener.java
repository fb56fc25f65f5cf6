/*
 * Reports the progress of a print job across processes through Binder. asInterface gives a caller
 * either the local listener or a Proxy. Each Proxy method writes the interface token and its int
 * or Result arguments into a Parcel and transacts with its code from 1 to 7, and the Stub's
 * onTransact reads them back in the same order and calls the subclass. needCancel is the only call
 * that returns a value, a boolean sent back as an int. A Proxy whose transaction returns false
 * calls the default implementation instead, when one has been set.
 */
package com.torrofen.printingsdk;


/**
 * Progress of an SDK print job: start = 1, startingPrintJob = 2, preparePage = 3, sendingPage = 4,
 * finishingPrintJob = 5, needCancel = 6 and finish = 7 with the result, the job id and the pages.
 */
public interface IPrintListener extends android.os.IInterface
{
  public void start() throws android.os.RemoteException;
  public void startingPrintJob() throws android.os.RemoteException;
  public void preparePage(int pageIndex) throws android.os.RemoteException;
  public void sendingPage(int bytesSent, int bytesTotal) throws android.os.RemoteException;
  public void finishingPrintJob() throws android.os.RemoteException;
  public boolean needCancel() throws android.os.RemoteException;
  public void finish(Result result, int jobId, int pages) throws android.os.RemoteException;
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.printingsdk.IPrintListener
  {
    private static final java.lang.String DESCRIPTOR = "com.torrofen.printingsdk.IPrintListener";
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
    public static com.torrofen.printingsdk.IPrintListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // Returns the attached Stub only in the process that created it; elsewhere the result is
      // null and a Proxy is built.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.printingsdk.IPrintListener))) {
        return ((com.torrofen.printingsdk.IPrintListener)iin);
      }
      return new com.torrofen.printingsdk.IPrintListener.Stub.Proxy(obj);
    }
    /**
     * Used in place of the remote when transact returns false.
     */
    public static com.torrofen.printingsdk.IPrintListener getDefaultImpl() {
      // The shared field on Proxy; null when none has been assigned.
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
          // Throws if the token does not match this descriptor, before any argument is read.
          data.enforceInterface(DESCRIPTOR);
          this.start();
          reply.writeNoException();
          return true;
        }
        case 2:
        {
          data.enforceInterface(DESCRIPTOR);
          this.startingPrintJob();
          reply.writeNoException();
          return true;
        }
        case 3:
        {
          data.enforceInterface(DESCRIPTOR);
          // Reads the single int that Proxy.preparePage wrote after the token.
          this.preparePage(data.readInt());
          reply.writeNoException();
          return true;
        }
        case 4:
        {
          data.enforceInterface(DESCRIPTOR);
          // For sendingPage(4096, 16384) the parcel holds the token, 4096 and 16384; bytesSent is
          // read first and the second read gives bytesTotal.
          int _arg0 = data.readInt();
          this.sendingPage(_arg0, data.readInt());
          reply.writeNoException();
          return true;
        }
        case 5:
        {
          data.enforceInterface(DESCRIPTOR);
          this.finishingPrintJob();
          reply.writeNoException();
          return true;
        }
        case 6:
        {
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.needCancel();
          reply.writeNoException();
          // Sent as 1 or 0; the Proxy turns any nonzero int back into true.
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case 7:
        {
          data.enforceInterface(DESCRIPTOR);
          // Order matches Proxy.finish: flag, the Result when the flag is nonzero, jobId, then
          // pages. For finish(result, 12, 3) the parcel holds the token, 1, the Result's fields,
          // 12 and 3.
          com.torrofen.printingsdk.Result _arg0 = (0 != data.readInt()) ? com.torrofen.printingsdk.Result.CREATOR.createFromParcel(data) : null;
          int _arg1 = data.readInt();
          this.finish(_arg0, _arg1, data.readInt());
          reply.writeNoException();
          return true;
        }
      }
      // Other codes go to Binder, which answers its own system transactions and returns false for
      // codes it does not handle.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements com.torrofen.printingsdk.IPrintListener
    {
      /**
       * Binder of the listener in the other process; asBinder returns it so the proxy can be
       * passed on.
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
        // The finally block returns both parcels to the pool on every path, including the fallback
        // return.
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(1, _data, _reply, 0);
          // A false status means the remote did not handle code 1; the default implementation,
          // when set, takes the call, otherwise the reply is read as usual.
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
      @Override public void startingPrintJob() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(2, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().startingPrintJob();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void preparePage(int pageIndex) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The page index is the only payload, read back by case 3.
          _data.writeInt(pageIndex);
          boolean _status = mRemote.transact(3, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().preparePage(pageIndex);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendingPage(int bytesSent, int bytesTotal) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Order matters: bytesSent first and bytesTotal second, as case 4 reads them.
          _data.writeInt(bytesSent);
          _data.writeInt(bytesTotal);
          boolean _status = mRemote.transact(4, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendingPage(bytesSent, bytesTotal);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void finishingPrintJob() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // No arguments are written; code 5 alone tells the Stub which method to run.
          boolean _status = mRemote.transact(5, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().finishingPrintJob();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean needCancel() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the token is sent; the answer comes back in the reply after the exception header.
          boolean _status = mRemote.transact(6, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().needCancel();
          }
          _reply.readException();
          // Any nonzero int counts as true, though onTransact writes only 1 or 0.
          _result = _reply.readInt() != 0;
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void finish(Result result, int jobId, int pages) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A presence flag lets a null Result cross: 0 alone for null, otherwise 1 followed by
          // the Result.
          if (result != null) {
            _data.writeInt(1);
            result.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // jobId and pages follow the Result, in the order case 7 reads them.
          _data.writeInt(jobId);
          _data.writeInt(pages);
          boolean _status = mRemote.transact(7, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            // The fallback receives the original arguments, not the parcel.
            getDefaultImpl().finish(result, jobId, pages);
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
       * One default for every IPrintListener proxy; it stays null unless something assigns it.
       */
      public static com.torrofen.printingsdk.IPrintListener sDefaultImpl;
    }
  }
}
