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
        provider.get(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(qualifiedName));
    }
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("LoaderManager{");
        builder.append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" in ");
        LifecycleOwner owner = this.owner;
        String name = owner.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full name is cut after its last '.';
        // a.b.Foo$1 gives Foo$1.
        if (name.length() <= 0) {
            name = owner.getClass().getName();
            int lastDot = name.lastIndexOf('.');
            if (lastDot > 0) {
                name = name.substring(lastDot + 1);
            }
        }
        builder.append(name);
        builder.append('{');
        builder.append(Integer.toHexString(System.identityHashCode(owner)));
        builder.append("}}");
        return builder.toString();
    }
}
