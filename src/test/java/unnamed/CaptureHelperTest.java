/*
 * Robolectric tests for CaptureHelper's static helpers, run against the application context or a
 * set-up MainActivity. They cover app locales stored in a file, permission checks that also
 * consult app ops, reading theme attributes and blending colours, and the emoji consistency set.
 * Package include and exclude matching is tested, along with a coroutine helper that runs a block
 * under a thread context and then restores the caller's thread-local values. Each helper is called
 * directly, with no order between the tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Process;
import android.view.View;

import com.qualavia.gachaanalyzer.MainActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.ThreadContextElementKt;
import kotlinx.coroutines.internal.ThreadContextKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureHelperTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void appLocalesRoundTripAndEmptyDeletes() {
        // Locales are kept as one comma-separated string, read back exactly as written.
        CaptureHelper.storeAppLocales(context, "zh-CN,en");
        assertEquals("zh-CN,en", CaptureHelper.loadAppLocales(context));
        // Storing an empty string deletes the locales file, so no file name containing
        // application_locales is left, and loading then gives "".
        CaptureHelper.storeAppLocales(context, "");
        assertEquals(0, context.getFilesDir().list((dir, name) -> name.contains("application_locales")).length);
        assertEquals("", CaptureHelper.loadAppLocales(context));
    }

    @Test
    public void checkPermissionOpReportsGrantedDeniedAndRefusedOp() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        // Results: -1 while the permission is not granted, 0 once it is granted, and -2 when the
        // matching app op is set to ignored even though the permission is held.
        assertEquals(-1, CaptureHelper.checkPermissionOp(context, permission));
        shadowOf(context).grantPermissions(permission);
        assertEquals(0, CaptureHelper.checkPermissionOp(context, permission));
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // The app op used is the fine-location one for this uid and package, matching the
        // permission under test.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_FINE_LOCATION, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(-2, CaptureHelper.checkPermissionOp(context, permission));
    }

    @Test
    public void themeValuesAndBlending() {
        Context themed = Robolectric.buildActivity(MainActivity.class).setup().get();
        int accent = CaptureHelper.resolveThemeColor(themed, androidx.appcompat.R.attr.colorAccent);
        // colorAccent resolves to a non-zero colour, and requireThemeValue on a view with the same
        // theme gives the same value.
        assertNotEquals(0, accent);
        assertEquals(accent, CaptureHelper.requireThemeValue(new View(themed), androidx.appcompat.R.attr.colorAccent));
        // For android.R.attr.colorMode both helpers return 0 instead of throwing.
        assertEquals(0, CaptureHelper.resolveThemeColor(themed, android.R.attr.colorMode));
        assertEquals(0, CaptureHelper.requireThemeValue(new View(themed), android.R.attr.colorMode));
        // Half of an opaque red over white.
        assertEquals(Color.rgb(255, 127, 127), CaptureHelper.blendColorAlpha(Color.WHITE, Color.RED, 0.5f) | 0xff000000);
        // A ratio of 0 returns the first colour unchanged.
        assertEquals(Color.WHITE, CaptureHelper.blendColorAlpha(Color.WHITE, Color.RED, 0f));
    }

    @Test
    public void emojiConsistencySetHoldsOnlyCodePointArrays() {
        // An empty set would also pass; the check is only that no element is anything but an int
        // array.
        for (Object element : CaptureHelper.loadEmojiConsistencySet()) {
            assertTrue(element instanceof int[]);
        }
    }

    @Test
    public void packageFiltersAndMatching() {
        // An empty include set with no exclude set gives no filter at all.
        assertNull(CaptureHelper.createPackageFilter(Collections.emptySet(), null));
        Set<String> include = new HashSet<>(Arrays.asList("a", "b"));
        Set<String> exclude = new HashSet<>(Arrays.asList("b", "c"));
        PackageFilter filter = CaptureHelper.createPackageFilter(include, exclude);
        // The filter keeps the given include set itself rather than a copy.
        assertSame(include, filter.include);
        // Rules traced here: with neither set nothing matches; with only include, a name must be
        // in it; with only exclude, it must not be in it; with both, "b", which is in both sets,
        // matches, so include decides.
        assertFalse(CaptureHelper.matchesFilter("a", null, null));
        assertTrue(CaptureHelper.matchesFilter("a", include, null));
        assertFalse(CaptureHelper.matchesFilter("c", include, null));
        assertTrue(CaptureHelper.matchesFilter("d", null, exclude));
        assertFalse(CaptureHelper.matchesFilter("c", null, exclude));
        assertTrue(CaptureHelper.matchesFilter("b", include, exclude));
        assertFalse(CaptureHelper.matchesFilter("c", include, exclude));
    }

    @Test
    public void withContextSafeRestoresTheThreadContextAndPassesSuspensionBack() {
        ThreadLocal<String> local = new ThreadLocal<>();
        local.set("outer");
        // The combined context carries a thread-context element that sets the thread-local to
        // "inner" while it is active.
        CoroutineContext context = CaptureHelper.applyContext(
                ThreadContextElementKt.asContextElement(local, "inner"), new CoroutineName("test"));
        Continuation<Object> caller = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        };
        String[] seen = new String[1];
        Object result = CaptureHelper.withContextSafe(context, "value", ThreadContextKt.threadContextElements(context),
                (kotlin.jvm.functions.Function2<Object, Object, Object>) (value, continuation) -> {
                    // Records what the block sees: the thread-local value, the passed value, and
                    // whether its continuation carries the combined context.
                    seen[0] = local.get() + ":" + value + ":" + (((Continuation<?>) continuation).getContext() == context);
                    return IntrinsicsKt.getCOROUTINE_SUSPENDED();
                }, caller);
        // Inside the block the thread-local was "inner" and the continuation's context was the
        // given one.
        assertEquals("inner:value:true", seen[0]);
        // After the block returns, the thread-local is back to "outer" even though the block
        // suspended.
        assertEquals("outer", local.get());
        // The suspension marker is passed straight back to the caller.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), result);
    }
}
