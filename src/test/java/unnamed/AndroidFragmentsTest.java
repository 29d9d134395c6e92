/*
 * Robolectric tests for the app's Android support pieces, each built against a real MainActivity
 * or a small activity subclass. DialogController is checked for the layout ids it reads, how it
 * handles the dialog title, and how it picks between a preferred view and a fallback stub. Item
 * clicks go through DialogItemClickListener, and LoaderManagerImpl's view model is looked up in
 * the activity store. SavedClassesProvider's bundle, IntentSenderRequest's parcel round trip and
 * DeferredFragmentAction's handling of back-press failures are covered too. Each test builds its
 * own objects, so no state is shared between tests apart from the activity field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.qualavia.gachaanalyzer.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidFragmentsTest {
    /**
     * One set-up MainActivity per test instance, because JUnit creates a new test object for each
     * test method.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void dialogControllerReadsTheAlertLayoutsAndDropsTheTitle() {
        AppCompatDialog dialog = new AppCompatDialog(activity);
        DialogController controller = new DialogController(activity, dialog, dialog.getWindow());
        // Each layout id field is pinned to one specific appcompat layout, so changing which
        // layout the controller stores in which field fails here.
        assertEquals(androidx.appcompat.R.layout.abc_alert_dialog_material, controller.titleResId);
        assertEquals(androidx.appcompat.R.layout.abc_select_dialog_material, controller.messageResId);
        assertEquals(androidx.appcompat.R.layout.select_dialog_item_material, controller.buttonResId);
        assertEquals(androidx.appcompat.R.layout.select_dialog_singlechoice_material, controller.customResId);
        assertTrue(controller.showTitle);
        // Building the controller leaves the dialog's delegate with FEATURE_NO_TITLE, even though
        // showTitle reads true.
        assertTrue(dialog.getDelegate().hasWindowFeature(Window.FEATURE_NO_TITLE));
        // The controller reaches its dialog through ownerRef.hostRef, whose get() must give back
        // the same instance.
        assertSame(dialog, controller.ownerRef.hostRef.get());
    }

    @Test
    public void inflateIfStubPrefersTheFirstViewAndDetachesTheFallback() {
        FrameLayout parent = new FrameLayout(activity);
        ViewStub stub = new ViewStub(activity, androidx.appcompat.R.layout.abc_select_dialog_material);
        parent.addView(stub);
        // With no preferred view, the ViewStub fallback is inflated and the result takes the
        // stub's place in its parent.
        View inflated = DialogController.inflateIfStub(null, stub);
        assertSame(parent, inflated.getParent());
        FrameLayout preferred = new FrameLayout(activity);
        FrameLayout fallback = new FrameLayout(activity);
        parent.addView(fallback);
        // A non-null preferred view wins and the fallback is removed from its parent; with both
        // null the result is null.
        assertSame(preferred, DialogController.inflateIfStub(preferred, fallback));
        assertNull(fallback.getParent());
        assertNull(DialogController.inflateIfStub(null, null));
    }

    @Test
    public void itemClicksReachTheListenerAndCloseWhenAsked() {
        AppCompatDialog dialog = new AppCompatDialog(activity);
        // The dialog must be showing first, or the later isShowing check could not tell whether
        // the click closed it.
        dialog.show();
        DialogController controller = new DialogController(activity, dialog, dialog.getWindow());
        AlertParams params = new AlertParams();
        List<Integer> clicks = new ArrayList<>();
        params.onClickListener = (host, which) -> clicks.add(which);
        params.closeOnClick = false;
        DialogItemClickListener listener = new DialogItemClickListener(params, controller);
        // Position 2 reaches the listener, and with closeOnClick false the dialog stays open.
        listener.onItemClick(null, null, 2, 2);
        assertTrue(dialog.isShowing());
        params.closeOnClick = true;
        listener.onItemClick(null, null, 4, 4);
        assertFalse(dialog.isShowing());
        // Both clicks reach the listener in order, whatever closeOnClick is set to.
        assertEquals(List.of(2, 4), clicks);
    }

    @Test
    public void loaderManagerStoresItsViewModelUnderTheDefaultKey() {
        LoaderManagerImpl manager = new LoaderManagerImpl(activity, activity);
        // ViewModelProvider's default key is the fixed prefix followed by the view model's
        // canonical class name.
        assertTrue(activity.getViewModelStore().keys().contains(
                "androidx.lifecycle.ViewModelProvider.DefaultKey:unnamed.LoaderViewModel"));
        // toString nests the identity hashes of the manager and of the activity in hex, with the
        // activity shown by its simple class name.
        assertEquals("LoaderManager{" + Integer.toHexString(System.identityHashCode(manager)) + " in MainActivity{"
                + Integer.toHexString(System.identityHashCode(activity)) + "}}", manager.toString());
    }

    @Test
    public void savedClassesProvidersSaveTheirBundles() {
        String[] registered = new String[1];
        // The constructor registers itself once with the given callback, under the restarter key.
        SavedClassesProvider restarter = new SavedClassesProvider((key, provider) -> registered[0] = key);
        assertEquals("androidx.savedstate.Restarter", registered[0]);
        ((java.util.Set<Object>) restarter.payload).add("a.B");
        Bundle saved = restarter.saveState();
        assertEquals(List.of("a.B"), saved.getStringArrayList("classes_to_restore"));
        // A provider built from the activity, with nothing added, saves an empty bundle.
        assertTrue(new SavedClassesProvider(activity).saveState().isEmpty());
    }

    @Test
    public void intentSenderRequestSurvivesAParcel() {
        Intent fillIn = new Intent("fill");
        // A null IntentSender is allowed; fill-in intent, flags mask 3 and flags values 1 must all
        // come back unchanged.
        IntentSenderRequest request = new IntentSenderRequest(null, fillIn, 3, 1);
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // Writing leaves the parcel position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        IntentSenderRequest read = IntentSenderRequest.CREATOR.createFromParcel(parcel);
        assertNull(read.mIntentSender);
        assertEquals("fill", read.mFillInIntent.getAction());
        assertEquals(3, read.mFlagsMask);
        assertEquals(1, read.mFlagsValues);
    }

    /**
     * Activity double: onBackPressed can be made to throw a chosen exception, and invalidateMenu
     * calls are counted.
     */
    public static class BackHost extends HostActivity {
        RuntimeException failure;
        int menus;

        @Override
        public void onBackPressed() {
            // Throwing before super keeps the activity from finishing while a failure is set.
            if (failure != null) throw failure;
            super.onBackPressed();
        }

        @Override
        public void invalidateMenu() {
            menus++;
            super.invalidateMenu();
        }
    }

    @Test
    public void deferredActionsInvalidateTheMenuOrGoBack() {
        BackHost host = Robolectric.buildActivity(BackHost.class).setup().get();
        // Kind 0 invalidates the menu once; kind 1 presses back.
        new DeferredFragmentAction(host, 0).run();
        assertEquals(1, host.menus);
        // The after-onSaveInstanceState IllegalStateException and the null FragmentHostCallback
        // NullPointerException are swallowed by run.
        host.failure = new IllegalStateException("Can not perform this action after onSaveInstanceState");
        new DeferredFragmentAction(host, 1).run();
        host.failure = new NullPointerException("Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference");
        new DeferredFragmentAction(host, 1).run();
        host.failure = new IllegalStateException("other");
        // Any other exception from the back press is rethrown as it is.
        try {
            new DeferredFragmentAction(host, 1).run();
            throw new AssertionError("not rethrown");
        } catch (IllegalStateException expected) {
            assertEquals("other", expected.getMessage());
        }
        host.failure = null;
        // With no failure set, the back press goes through and the activity finishes.
        new DeferredFragmentAction(host, 1).run();
        assertTrue(host.isFinishing());
    }

    @Test
    public void storageTagHasTheWorkPrefix() {
        // The tag is the work library's "WM-" prefix followed by the tracker name.
        assertEquals("WM-StorageNotLowTracker", StorageLowTags.TAG);
    }
}
