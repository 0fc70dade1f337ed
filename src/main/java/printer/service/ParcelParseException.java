package printer.service;

import android.os.Parcel;

/**
 * A parcel field that does not read back. The message names the position and size reached.
 */
public final class ParcelParseException extends RuntimeException {
    public ParcelParseException(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
