package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;

/**
 * The game picker: a list of app labels. When the list is filtered to known games, a button
 * shows every app instead.
 */
public final class ListPrompt {
    private ListPrompt() {}

    public static void show(Activity activity, ArrayList<AppInfoEntry> all, ArrayList<AppInfoEntry> shown,
            boolean filtered, ListPromptCallback callback) {
        String[] labels = new String[shown.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = shown.get(i).label;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("选择游戏")
                .setItems(labels, (dialog, which) -> callback.onPicked(shown.get(which)))
                .setNegativeButton("取消", (dialog, which) -> callback.onCancelled())
                .setOnCancelListener(dialog -> callback.onCancelled());
        if (filtered) {
            builder.setNeutralButton("显示全部应用", (dialog, which) -> show(activity, all, all, false, callback));
        }
        builder.show();
    }
}
