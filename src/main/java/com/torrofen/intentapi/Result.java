/*
 * Outcome codes of the intent API, each carrying a ResultType detail. A Parcel holds three
 * strings: the result's name, its type's name and the type's message. Enum constants are single
 * instances, so setType and createFromParcel change the type that every holder of that constant
 * sees.
 */
package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

public enum Result implements Parcelable {

    OK,
    CANCEL,
    DISCOVER_ERROR,
    PRINTING_ERROR,
    SETUP_ERROR,
    SCAN_ERROR,
    RENDERING_ERROR,
    LICENSE_ERROR;

    public static final Creator<Result> CREATOR = new Creator<Result>() {

        @Override
        public Result createFromParcel(Parcel source) {
            // valueOf throws on any name outside these constants.
            Result result = Result.valueOf(source.readString());
            ResultType type = ResultType.valueOf(source.readString());
            type.setMessage(source.readString());
            result.setType(type);
            return result;
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }

    };

    private ResultType type;

    Result() {
        type = ResultType.EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ResultType getType() {
        // OK ignores the stored type and always reports ResultType.OK.
        switch (this) {
            case OK:
                return ResultType.OK;
        }
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
        dest.writeString(this.getType().name());
        dest.writeString(this.getType().getMessage());
    }

    public void setType(ResultType type) {
        this.type = type;
    }

}
