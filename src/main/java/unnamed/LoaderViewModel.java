/*
 * Supplies the factory that ViewModelProvider uses to build LoaderViewModel instances.
 */
package unnamed;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Keeps a LoaderManager's loaders across configuration changes.
 */
public final class LoaderViewModel extends ViewModel {
    public static final ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new LoaderViewModel();
        }
    };
}
