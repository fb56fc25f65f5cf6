/*
 * Receives SMB browsing commands from another process over Binder and runs them on the subclass.
 * onTransact checks the interface token, unpacks each call's arguments in the order the caller
 * wrote them, runs the method and writes a reply.
 */
package com.torrofen.printingsdk;

import java.util.List;

/**
 * Binder interface for browsing an SMB discovery of the first SDK version. Stub codes are move = 1,
 * moveUp = 2, getPathFilesName = 3 and login = 4.
 */
public interface IDiscoverSmb extends android.os.IInterface
{
  public void move(SmbFile object);
  public void moveUp();
  public List<String> getPathFilesName();
  public void login(String username, String password);
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.printingsdk.IDiscoverSmb
  {
    private static final java.lang.String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverSmb";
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
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code) {
        case INTERFACE_TRANSACTION:
          // Answers the platform's descriptor query with this interface's name.
          reply.writeString(DESCRIPTOR);
          return true;
        case 1: {
          data.enforceInterface(DESCRIPTOR);
          // A leading int tells whether an SmbFile follows; 0 means the caller passed null.
          SmbFile _arg0 = data.readInt() != 0 ? SmbFile.CREATOR.createFromParcel(data) : null;
          this.move(_arg0);
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface(DESCRIPTOR);
          this.moveUp();
          reply.writeNoException();
          return true;
        }
        case 3: {
          data.enforceInterface(DESCRIPTOR);
          List<String> _result = this.getPathFilesName();
          reply.writeNoException();
          // The string list goes after the no-exception header, so the caller reads the header
          // first.
          reply.writeStringList(_result);
          return true;
        }
        case 4: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          this.login(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
      }
      // Other codes go to Binder, which answers its own system transactions and returns false for
      // codes it does not handle.
      return super.onTransact(code, data, reply, flags);
    }
  }
}
