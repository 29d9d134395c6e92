package unnamed;

/**
 * Holds the log tag, built once by LogTags.withPrefix when the class loads.
 */
public abstract class StorageLowTags {

    public static final String TAG;

    static {
        TAG = LogTags.withPrefix("StorageNotLowTracker");
    }
}
