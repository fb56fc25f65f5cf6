/*
 * Carries a result callback across a Parcel as a binder. Writing creates a LocalResultReceiver
 * stub once and writes its binder; reading wraps the binder again through
 * ResultReceiverStub.asInterface. Results that reach the local stub go to onResult, posted to
 * handler when one is set and called directly otherwise; subclasses override onResult to receive
 * them.
 */
package app.resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ParcelableResultReceiver implements Parcelable {
    final boolean isLocal;
    final Handler handler;
    ResultReceiverInterface resultReceiver;
    public static final Parcelable.Creator<ParcelableResultReceiver> CREATOR = new Parcelable.Creator<ParcelableResultReceiver>() {
        @Override
        public ParcelableResultReceiver createFromParcel(final Parcel parcel) {
            return new ParcelableResultReceiver(parcel);
        }

        @Override
        public ParcelableResultReceiver[] newArray(int size) {
            return new ParcelableResultReceiver[size];
        }
    };

    ParcelableResultReceiver(Parcel parcel) {
        this.isLocal = false;
        this.handler = null;
        // In the same process asInterface returns the original stub; in another process it returns
        // a proxy over the binder.
        this.resultReceiver = ResultReceiverInterface.ResultReceiverStub.asInterface(parcel.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The lock ensures that concurrent writes create a single stub, so every parcel carries
        // the same binder.
        synchronized (this) {
            if (this.resultReceiver == null) {
                this.resultReceiver = new LocalResultReceiver();
            }
            parcel.writeStrongBinder(this.resultReceiver.asBinder());
        }
    }

    class LocalResultReceiver extends ResultReceiverInterface.ResultReceiverStub {
        LocalResultReceiver() {
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (ParcelableResultReceiver.this.handler != null) {
                // Posting moves delivery onto the handler's thread. The handler is null in
                // instances built from a Parcel, so those call onResult on the delivering thread.
                ParcelableResultReceiver.this.handler.post(ParcelableResultReceiver.this.new ResultRunnable(resultCode, resultData));
            } else {
                ParcelableResultReceiver.this.onResult(resultCode, resultData);
            }
        }
    }

    /**
     * Keeps the code and bundle until the posted run calls onResult.
     */
    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            ParcelableResultReceiver.this.onResult(this.resultCode, this.resultData);
        }
    }

    /**
     * Does nothing by default.
     */
    protected void onResult(int resultCode, Bundle resultData) {
    }
}
