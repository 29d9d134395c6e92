package unnamed;

import java.util.function.Function;

/**
 * Sort key of an app entry: kind 0 the label, kind 1 the package name.
 */
public final class AppComparatorKey implements Function<AppInfoEntry, String> {
    public final int kind;

    public AppComparatorKey(int kind) {
        this.kind = kind;
    }

    @Override
    public String apply(AppInfoEntry entry) {
        return kind == 0 ? entry.label : entry.packageName;
    }
}
