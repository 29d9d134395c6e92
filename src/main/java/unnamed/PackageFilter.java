package unnamed;

import java.util.Set;

/**
 * Package names to include and to exclude; see CaptureHelper.matchesFilter.
 */
public final class PackageFilter {
    public final Set<String> include;
    public final Set<String> exclude;

    public PackageFilter(Set<String> include, Set<String> exclude) {
        this.include = include;
        this.exclude = exclude;
    }
}
