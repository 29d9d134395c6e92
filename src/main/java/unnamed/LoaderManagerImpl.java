/*
 * Keeps the lifecycle owner and, on construction, fetches the LoaderViewModel from the given store
 * through a ViewModelProviderImpl, keyed by the default-key prefix plus the class's qualified
 * name. toString prints the manager's and owner's identity hashes.
 */
package unnamed;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

public final class LoaderManagerImpl extends LoaderManager {
    public final LifecycleOwner owner;
    public LoaderManagerImpl(LifecycleOwner owner, ViewModelStoreOwner viewModelStoreOwner) {
        this.owner = owner;
        ViewModelProviderImpl provider = new ViewModelProviderImpl(viewModelStoreOwner, LoaderViewModel.factory, CreationExtras.Empty.INSTANCE);
        KClass modelClass = Reflection.getOrCreateKotlinClass(LoaderViewModel.class);
        String qualifiedName = modelClass.getQualifiedName();
        // getQualifiedName is null for local or anonymous classes, which cannot build the default
        // key.
        if (qualifiedName == null) {
            Logger.argumentError("Local and anonymous classes can not be ViewModels");
            throw null;
        }
        LoaderViewModel loaderViewModel = (LoaderViewModel) provider.get(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(qualifiedName));
    }
    @Override
    public final String toString() {
        StringBuilder css4 = new StringBuilder(128);
        css4.append("LoaderManager{");
        css4.append(Integer.toHexString(System.identityHashCode(this)));
        css4.append(" in ");
        LifecycleOwner css3 = this.owner;
        String damped = css3.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full name is cut after its last '.'
        // (char 46); a.b.Foo$1 gives Foo$1.
        if (damped.length() <= 0) {
            damped = css3.getClass().getName();
            int lastDot = damped.lastIndexOf(46);
            if (lastDot > 0) {
                damped = damped.substring(lastDot + 1);
            }
        }
        css4.append(damped);
        css4.append('{');
        css4.append(Integer.toHexString(System.identityHashCode(css3)));
        css4.append("}}");
        return css4.toString();
    }
}
