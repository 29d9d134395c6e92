package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to launch an intent.
 */
public final class IntentSenderRequest implements Parcelable {

    public final IntentSender mIntentSender;

    public final Intent mFillInIntent;

    public final int mFlagsValues;

    public final int mFlagsMask;

    public IntentSenderRequest(IntentSender intentSender, Intent fillInIntent,
            int flagsMask, int flagsValues) {
        mIntentSender = intentSender;
        mFillInIntent = fillInIntent;
        mFlagsMask = flagsMask;
        mFlagsValues = flagsValues;
    }

    /**
     * Always 0, so no file descriptors are declared for this object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is intent sender, fill-in intent, mask, values; the creator has to read the
        // fields back in this same order.
        dest.writeParcelable(mIntentSender, flags);
        dest.writeParcelable(mFillInIntent, flags);
        dest.writeInt(mFlagsMask);
        dest.writeInt(mFlagsValues);
    }

    public static final Creator<IntentSenderRequest> CREATOR = new ParcelCreator(7);
}
