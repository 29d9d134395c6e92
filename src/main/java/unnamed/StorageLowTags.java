package unnamed;

import androidx.work.Logger;

/**
 * Holds the log tag, built once by Logger.tagWithPrefix when the class loads.
 */
public abstract class StorageLowTags {

    public static final String TAG;

    static {
        TAG = Logger.tagWithPrefix("StorageNotLowTracker");
    }
}
