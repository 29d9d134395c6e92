package unnamed;

import androidx.activity.ComponentActivity;

/**
 * The activity base the deferred menu and back actions run against.
 */
public class HostActivity extends ComponentActivity {
    /** Runs the activity's own back handling. */
    public static void access$onBackPressed$s1027565324(HostActivity activity) {
        activity.onBackPressed();
    }
}
