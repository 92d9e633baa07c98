/*
 * Error variant with its own parcel format of just the code and message, which it keeps in
 * duplicate fields beside the inherited ones.
 */
package app.error;

import android.os.Parcel;

public class SimpleError extends KurogoError {
    /**
     * Reads code then message, matching this class's writeToParcel. After the round trip the
     * message becomes the title and the detail is "".
     */
    public static final Creator<KurogoError> CREATOR = new Creator() {
        @Override
        public KurogoError createFromParcel(Parcel source) {

            int code = source.readInt();
            String message  = source.readString();
            return new SimpleError(code, message, "");
        }

        @Override
        public KurogoError[] newArray(int size) {
            return new KurogoError[size];
        }
    };
    public final int errorCode;
    public String message = "";

    public SimpleError(int code, String message, String detail) {
        super(code, message, detail);
        this.errorCode = code;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes no type tag, so the parcel must be read back with SimpleError.CREATOR, not the shared
     * one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.errorCode);
        dest.writeString(this.message);
    }
}
