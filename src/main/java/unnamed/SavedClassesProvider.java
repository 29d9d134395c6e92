/*
 * Supplies a Bundle to a StateRegistry in one of two modes, fixed by the constructor used. Kind 1
 * registers itself under the Restarter key, collects entries in an insertion-ordered set and saves
 * them as a string list under "classes_to_restore". Kind 0 wraps an activity and saves an empty
 * bundle.
 */
package unnamed;

import android.os.Bundle;

import androidx.core.os.BundleKt;

import com.qualavia.gachaanalyzer.WryActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class SavedClassesProvider implements StateProvider {
    public final Object payload;
    public final int kind;
    public SavedClassesProvider(final StateRegistry stateRegistry) {
        this.kind = 1;
        // A LinkedHashSet keeps the order in which entries were added and drops duplicates, and
        // the saved list follows that order.
        this.payload = new LinkedHashSet();
        // The provider is registered during construction, so the registry can call saveState as
        // soon as this constructor returns.
        stateRegistry.registerProvider("androidx.savedstate.Restarter", this);
    }

    @Override
    public final Bundle saveState() {
        switch (this.kind) {
            default: {
                final Bundle bundle = BundleKt.bundleOf(new Pair[0]);
                final List list = CollectionsKt.toList((LinkedHashSet<Object>)this.payload);
                Object o;
                // putStringArrayList takes an ArrayList, so any other List is copied into one
                // first.
                if (list instanceof ArrayList) {
                    o = list;
                }
                else {
                    o = new ArrayList<>(list);
                }
                bundle.putStringArrayList("classes_to_restore", (ArrayList)o);
                return bundle;
            }
            case 0: {
                final Bundle bundle = new Bundle();
                final WryActivity delegate = (WryActivity)payload;
                // The getDelegate call fails on a null delegate, and the returned bundle stays
                // empty either way.
                delegate.getDelegate().getClass();
                return bundle;
            }
        }
    }

    /**
     * Unlike the set-based constructor, this one registers nothing, so the caller has to register
     * the provider.
     */
    public SavedClassesProvider(final WryActivity delegate) {
        this.kind = 0;
        this.payload = delegate;
    }
}
