package unnamed;

import androidx.activity.ComponentActivity;

/**
 * The activity base the deferred menu and back actions run against.
 */
public class HostActivity extends ComponentActivity {
    /** Runs the activity's own back handling. */
    public static void performBackPress(HostActivity activity) {
        activity.onBackPressed();
    }
}
