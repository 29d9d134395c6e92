/*
 * Holds the views and styled layout resources for an AppCompat alert dialog. The constructor reads
 * layout resource ids and flags from the alert dialog style and keeps a weak reference to the host
 * dialog. It also asks the host's delegate to drop the window title. inflateIfStub chooses between
 * two candidate views for a panel and inflates a ViewStub when it gets one.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.widget.NestedScrollView;

import java.lang.ref.WeakReference;

import xyz.haiqicha.qibotoolbox.R;

public final class DialogController {
    public final Context context;
    public final AppCompatDialog host;
    public final Window window;
    public final int titleResId;
    public final int customResId;
    public final int messageResId;
    public final int buttonResId;
    public final boolean showTitle;
    public TextView titleView;
    public TextView messageView;
    public NestedScrollView scrollView;
    public Button positiveButton;
    public Button negativeButton;
    public Button neutralButton;
    public View customView;
    public ListView listView;
    public ListAdapter adapter;
    public CharSequence title;
    public ImageView iconView;
    public Drawable icon;
    /**
     * Starts at -1, the ListView value for no position, so nothing is checked until a caller sets
     * an index.
     */
    public int checkedItem = -1;
    public final ButtonClickHandler clickHandler;
    public final OwnerRef ownerRef;

    public DialogController(final Context context, final AppCompatDialog host, final Window window) {
        this.clickHandler = new ButtonClickHandler(1, this);
        this.context = context;
        this.host = host;
        this.window = window;
        final OwnerRef ownerRef = new OwnerRef();
        // A weak reference lets the dialog be collected even while this controller and its
        // OwnerRef are still reachable.
        ownerRef.hostRef = new WeakReference(host);
        this.ownerRef = ownerRef;
        // The indices read below are positions in StyleAttrs.ALERT_DIALOG. Any attribute the theme
        // leaves unset yields the default, so a resource id of 0 means none was given.
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(null, StyleAttrs.ALERT_DIALOG, R.attr.alertDialogStyle, 0);
        this.titleResId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.getResourceId(2, 0);
        this.messageResId = obtainStyledAttributes.getResourceId(4, 0);
        obtainStyledAttributes.getResourceId(5, 0);
        this.customResId = obtainStyledAttributes.getResourceId(7, 0);
        this.buttonResId = obtainStyledAttributes.getResourceId(3, 0);
        this.showTitle = obtainStyledAttributes.getBoolean(6, true);
        obtainStyledAttributes.getDimensionPixelSize(1, 0);
        // Every read must come before recycle, because the TypedArray may not be used after it is
        // returned to the pool.
        obtainStyledAttributes.recycle();
        // Window features have to be requested before the dialog's content is installed, which is
        // why this is done at construction.
        host.getDelegate().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    // Returns the preferred view as a ViewGroup, inflating it if it is a stub; when the
    // preferred view exists, the fallback is detached from its parent.
    public static ViewGroup inflateIfStub(View preferred, final View fallback) {
        // With no preferred view, the fallback is used as it stands, and it is inflated only if it
        // is still a stub.
        if (preferred == null) {
            if (fallback instanceof ViewStub) {
                return (ViewGroup)((ViewStub)fallback).inflate();
            }
            return (ViewGroup)fallback;
        }
        // Detaching the fallback leaves only the preferred view in the layout.
        if (fallback != null) {
            final ViewParent parent = fallback.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(fallback);
            }
        }
        if (preferred instanceof ViewStub) {
            preferred = ((ViewStub)preferred).inflate();
        }
        // The cast throws ClassCastException if the chosen view, or the root a stub inflates, is
        // not a ViewGroup.
        return (ViewGroup)preferred;
    }
}
