/*
 * Rebuilds an IntentSenderRequest from a Parcel by reading the IntentSender, the fill-in Intent
 * and then two ints. The write side must use this same order, and kind does not change how reading
 * works.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind 7 reads an IntentSenderRequest back in the order it was written.
 */
public final class ParcelCreator implements Parcelable.Creator<IntentSenderRequest> {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public IntentSenderRequest createFromParcel(Parcel in) {
        // Each readParcelable is given its class's own loader so that framework type resolves;
        // reading in a different order would misread every later field.
        IntentSender sender = in.readParcelable(IntentSender.class.getClassLoader());
        Intent fillIn = in.readParcelable(Intent.class.getClassLoader());
        int mask = in.readInt();
        int values = in.readInt();
        return new IntentSenderRequest(sender, fillIn, mask, values);
    }

    @Override
    public IntentSenderRequest[] newArray(int size) {
        // Returns an array of nulls of the requested size.
        return new IntentSenderRequest[size];
    }
}
