/*
 * Static helpers for an app that captures data from one chosen game package. They list launchable
 * apps, describe a selected package as a JSON diagnostic, save that diagnostic to a file, and
 * check runtime permissions together with their app ops. They also resolve theme colors and store
 * app locales in an XML file, with reads and writes serialized on one shared lock. Stamp
 * verification runs parseSignerInfo, then verifySignatures for each content digest and for any
 * trailing signed data, then parseSignerBlock for a rotation attribute. All three report into one
 * VerifyResult and return early once it holds errors. validateGamePackage chains describePackage
 * into saveCheckResult.
 */
package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.util.AtomicFile;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.graphics.ColorUtils;

import com.android.apksig.ApkVerificationIssue;
import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.internal.apk.NoApkSupportedSignaturesException;
import com.android.apksig.internal.apk.ApkSigningBlockUtils;
import com.android.apksig.internal.apk.SignatureAlgorithm;
import com.android.apksig.internal.apk.stamp.SourceStampConstants;
import com.android.apksig.internal.apk.stamp.SourceStampCertificateLineage;
import com.android.apksig.internal.apk.stamp.SourceStampCertificateLineage.SigningCertificateNode;
import com.android.apksig.internal.util.Pair;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.internal.ThreadContextKt;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every member shown is static, so the helpers are called without an instance even though the
 * class is abstract and implements CaptureCallback.
 */
public abstract class CaptureHelper implements CaptureCallback {
    /**
     * Monitor held by storeAppLocales and loadAppLocales, so a write and a read of the locale file
     * never interleave within this process.
     */
    public static final Object LOCK = new Object();
    public static final Symbol COMPLETING_ALREADY = new Symbol("COMPLETING_ALREADY");
    public static final Symbol COMPLETING_WAITING_CHILDREN = new Symbol("COMPLETING_WAITING_CHILDREN");
    public static final Symbol COMPLETING_RETRY = new Symbol("COMPLETING_RETRY");
    public static final Symbol TOO_LATE_TO_CANCEL = new Symbol("TOO_LATE_TO_CANCEL");
    public static final Symbol SEALED = new Symbol("SEALED");
    public static final BooleanState STATE_FALSE = new BooleanState(false);
    public static final BooleanState STATE_TRUE = new BooleanState(true);
    public static final Sentinel SENTINEL = new Sentinel();
    /**
     * Attribute name on the single "locales" element, used by both the writer and the reader of
     * the locale file.
     */
    private static final String KEY_APP_LOCALES = "application_locales";
    private static final String LOCALES_FILE_NAME = "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file";
    private static final String LOG_TAG = "AppLocalesStorageHelper";
    /**
     * Key and preferences file from which getSelectedPackage reads the chosen package.
     */
    private static final String PREF_PACKAGE = "package";
    private static final String PREF_NAME = "capture-game";

    /**
     * Returns null only when include is null or empty and exclude is null. An empty but non-null
     * exclude set still produces a filter, so ({}, {}) gives a PackageFilter while ({}, null)
     * gives null.
     */
    public static PackageFilter createPackageFilter(Set<String> include, Set<String> exclude) {
        boolean empty = (include == null || include.isEmpty()) && exclude == null;
        if (empty) {
            return null;
        }
        return new PackageFilter(include, exclude);
    }

    /**
     * Two-stage check: first the runtime permission for this process's pid and uid, then the app
     * op mapped to that permission.
     */
    public static int checkPermissionOp(Context ctx, String perm) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        String appOpsPackageName = ctx.getPackageName();
        int permissionState = ctx.checkPermission(perm, pid, uid);
        if (permissionState == PackageManager.PERMISSION_DENIED) {
            return PermissionChecker.PERMISSION_DENIED;
        } else {
            String opsStr = AppOpsManagerCompat.permissionToOp(perm);
            if (opsStr != null) {
                // getPackageName normally supplies the package. Only when it is null is the first
                // package owned by the uid used, and with no owner the result is denied.
                if (appOpsPackageName == null) {
                    PackageManager pm = ctx.getPackageManager();
                    String[] packages = pm.getPackagesForUid(uid);
                    if (packages != null && packages.length > 0) {
                        appOpsPackageName = packages[0];
                    } else {
                        return PermissionChecker.PERMISSION_DENIED;
                    }
                }
                int appOp;
                // uid was taken from Process.myUid(), so in practice this branch depends on
                // whether the op package still equals the context's package.
                if (Process.myUid() == uid && Objects.equals(ctx.getPackageName(), appOpsPackageName)) {
                    // From Q onward both the calling uid and this uid with the op package must be
                    // MODE_ALLOWED. The second check runs only if the first passed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AppOpsManager appOpsManager = ctx.getSystemService(AppOpsManager.class);
                        appOp = appOpsManager.checkOpNoThrow(opsStr, Binder.getCallingUid(), appOpsPackageName);
                        if (appOp == AppOpsManager.MODE_ALLOWED) {
                            appOp = appOpsManager.checkOpNoThrow(opsStr, uid, ctx.getOpPackageName());
                        }
                    } else {
                        // Before Q the proxy op is noted rather than only checked, so the check is
                        // also recorded against the package.
                        appOp = AppOpsManagerCompat.noteProxyOpNoThrow(ctx, opsStr, appOpsPackageName);
                    }
                } else {
                    appOp = AppOpsManagerCompat.noteProxyOpNoThrow(ctx, opsStr, appOpsPackageName);
                }
                // Denied when the runtime permission is denied or no package owns the uid, and
                // denied by app op when the op is not allowed. A permission without an app op
                // counts as granted.
                if (appOp != AppOpsManager.MODE_ALLOWED) {
                    return PermissionChecker.PERMISSION_DENIED_APP_OP;
                }
            }

            return PermissionChecker.PERMISSION_GRANTED;
        }
    }
    /**
     * Builds the list of enabled, installed apps that have a launcher activity, leaving out this
     * app's own uid. The map is keyed by package, so a package with several launcher activities
     * yields one entry, the first one seen.
     */
    public static ArrayList getLaunchableApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Map<String, AppInfoEntry> apps = new LinkedHashMap<>();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                0
        );
        for (ResolveInfo ri : activities) {
            if (ri.activityInfo == null) {
                continue;
            }
            ApplicationInfo appInfo = ri.activityInfo.applicationInfo;
            if (appInfo == null
                    || !appInfo.enabled
                    || appInfo.uid == Process.myUid()) {
                continue;
            }
            if ((appInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
                apps.put(appInfo.packageName, new AppInfoEntry(appInfo, pm));
            }
        }

        // Packages that may have no launcher activity are added explicitly, including the saved
        // selection. The selection is "" when nothing was chosen and is then skipped by the
        // isEmpty check.
        List<String> extraPackages = Arrays.asList(
                "com.manjuu.promilia",
                "com.jimi.azurpromilia",
                getSelectedPackage(context)
        );
        for (String pkg : extraPackages) {
            if (pkg.isEmpty() || apps.containsKey(pkg)) {
                continue;
            }
            // A package that is not installed makes getApplicationInfo throw, and the exception is
            // swallowed, so absent extras simply don't appear. This path does not exclude this
            // app's own uid.
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
                if (!appInfo.enabled) {
                    continue;
                }
                if ((appInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
                    apps.put(pkg, new AppInfoEntry(appInfo, pm));
                }
            } catch (Exception ignored) {
            }
        }

        ArrayList<AppInfoEntry> entries = new ArrayList<>(apps.values());
        // Sorted by the key AppComparatorKey gives for selector 0, with ties broken by selector 1.
        entries.sort(
                Comparator.comparing(new AppComparatorKey(0))
                        .thenComparing(new AppComparatorKey(1))
        );
        return entries;
    }

    /**
     * A resource reference is loaded as a color through ContextCompat; otherwise the raw data of
     * the resolved value is used. An unresolved attribute returns 0, which cannot be told apart
     * from a resolved color of 0.
     */
    public static int resolveThemeColor(Context context, int attrId) {
        TypedValue value = ThemeAttrs.resolveAttribute(context, attrId);

        Integer color = null;
        if (value != null) {
            color = value.resourceId != 0
                    ? ContextCompat.getColor(context, value.resourceId)
                    : value.data;
        }

        if (color != null) {
            return color;
        }

        return 0;
    }

    /**
     * Resolves the same way as resolveThemeColor, but a missing attribute is logged with the
     * view's class name and the attribute's resource name before 0 is returned.
     */
    public static int requireThemeValue(View view, int attrId) {
        Context context = view.getContext();
        String className = view.getClass().getCanonicalName();
        TypedValue value = ThemeAttrs.resolveAttribute(context, attrId);

        if (value != null) {
            return value.resourceId != 0
                    ? ContextCompat.getColor(context, value.resourceId)
                    : value.data;
        }

        Logger.error(
                "%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                new Object[]{className, context.getResources().getResourceName(attrId)});
        return 0;
    }

    /**
     * Loads the set by reflection, so it runs on any API level. A missing class or method, a null
     * result, or any element that is not an int[] yields the empty set. Otherwise the returned set
     * is passed on as it is.
     */
    public static Set loadEmojiConsistencySet() {
        try {
            Class<?> clazz = Class.forName("android.text.EmojiConsistency");
            Method getMethod = clazz.getMethod("getEmojiConsistencySet");
            Object result = getMethod.invoke(null);
            if (result == null) {
                return Collections.EMPTY_SET;
            }
            Set rawSet = (Set) result;
            for (Object element : rawSet) {
                if (!(element instanceof int[])) {
                    return Collections.EMPTY_SET;
                }
            }
            return rawSet;
        } catch (Throwable ignored) {
            return Collections.EMPTY_SET;
        }
    }

    /**
     * File name in the app's files directory that saveCheckResult overwrites with the latest
     * check.
     */
    private static final String PREF_LAST_CHECK = "last-game-check.json";

    /**
     * Starts from a default record of unresolved, unknown install state and no uid. Each query
     * below can fail on its own and adds its own error key without stopping the others.
     */
    public static JSONObject describePackage(Context context, String selectedPackage) {
        JSONObject package_ = DiagnosticTrace.jsonOf(
                "package", selectedPackage,
                "resolved", false,
                "installed", JSONObject.NULL,
                "visibility_status", "not_resolved",
                "application_uid", JSONObject.NULL);

        // Requires at least two dot-separated segments, with the first starting with a letter. For
        // example "com.example.game" passes, while "game" and "1a.b" are reported as
        // invalid_package with no PackageManager query.
        if (selectedPackage == null || !selectedPackage.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")) {
            DiagnosticTrace.putJson(package_, "visibility_status", "invalid_package");
            return package_;
        }

        PackageManager pm = context.getPackageManager();

        ApplicationInfo appInfo = null;
        try {
            // A failure here is recorded, but the package info query below can still supply the
            // ApplicationInfo.
            appInfo = pm.getApplicationInfo(selectedPackage, 0);
        } catch (Exception exception) {
            DiagnosticTrace.putJson(package_, "application_query_error", DiagnosticTrace.exceptionJson(exception));
        }

        try {
            PackageInfo packageInfo = pm.getPackageInfo(selectedPackage, 0);
            DiagnosticTrace.putJson(package_, "version_name", packageInfo.versionName);
            // From P onward the long version code is reported; earlier releases only have the int
            // field.
            DiagnosticTrace.putJson(package_, "version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : (long) packageInfo.versionCode);
            if (appInfo == null) {
                appInfo = packageInfo.applicationInfo;
            }
        } catch (Exception exception) {
            DiagnosticTrace.putJson(package_, "package_query_error", DiagnosticTrace.exceptionJson(exception));
        }

        if (appInfo != null) {
            String packageName = appInfo.packageName;
            String label = packageName;
            try {
                label = appInfo.loadLabel(pm).toString();
            } catch (Exception ignored) {
            }
            // Label and package name are matched together in lower case, so a known name in either
            // one marks the package as a known game.
            String searchText = (label + ' ' + packageName).toLowerCase(Locale.ROOT);

            // 中文条件检测 - 检测是否包含应用名称
            boolean blueStarSimplified = searchText.contains("蓝色星原");
            boolean blueStarTraditional = searchText.contains("藍色星原");
            boolean promilia = searchText.contains("promilia");
            boolean knownGame = blueStarSimplified || blueStarTraditional || promilia;
            boolean installed = (appInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
            // Dividing by 100000 gives the Android user of a uid. For example uid 1010123 is user
            // 10 and uid 10123 is user 0, so they are not in the same profile.
            boolean sameProfile = appInfo.uid / 100000 == Process.myUid() / 100000;
            // The package counts as usable only if it is installed, enabled, in this user, an app
            // uid and not this app itself.
            boolean usable = installed && appInfo.enabled && sameProfile && appInfo.uid >= Process.FIRST_APPLICATION_UID
                    && appInfo.uid != Process.myUid();

            // "resolved" holds the usable result, not merely that info was found. "installed" is
            // reported separately.
            DiagnosticTrace.putJson(package_, "resolved", usable);
            DiagnosticTrace.putJson(package_, "installed", installed);
            DiagnosticTrace.putJson(package_, "label", label);
            DiagnosticTrace.putJson(package_, "known_game", knownGame);
            DiagnosticTrace.putJson(package_, "uid", appInfo.uid);
            DiagnosticTrace.putJson(package_, "application_uid", appInfo.uid);
            DiagnosticTrace.putJson(package_, "enabled", appInfo.enabled);
            DiagnosticTrace.putJson(package_, "same_android_profile", sameProfile);
            DiagnosticTrace.putJson(package_, "visibility_status", usable ? "resolved" : "unusable_application");

            try {
                // A second uid lookup that disagrees with ApplicationInfo overrides both resolved
                // and visibility_status, even for a package that was otherwise usable.
                int queryUid = pm.getPackageUid(selectedPackage, 0);
                DiagnosticTrace.putJson(package_, "uid_query", queryUid);
                if (queryUid != appInfo.uid) {
                    DiagnosticTrace.putJson(package_, "resolved", false);
                    DiagnosticTrace.putJson(package_, "visibility_status", "uid_mismatch");
                }
            } catch (Exception exception) {
                DiagnosticTrace.putJson(package_, "uid_query_error", DiagnosticTrace.exceptionJson(exception));
            }
        } else {
            DiagnosticTrace.putJson(package_, "visibility_status", "missing_or_not_visible");
        }

        // The launch component is queried whether or not the package resolved. It is JSON null
        // when there is no launch intent or it has no component.
        try {
            Intent launchIntent = pm.getLaunchIntentForPackage(selectedPackage);
            DiagnosticTrace.putJson(package_, "launch_component", launchIntent == null || launchIntent.getComponent() == null
                    ? JSONObject.NULL
                    : launchIntent.getComponent().flattenToShortString());
        } catch (Exception exception) {
            DiagnosticTrace.putJson(package_, "launch_query_error", DiagnosticTrace.exceptionJson(exception));
        }

        return package_;
    }

    /**
     * Scales the overlay's own alpha by opacity and composites the result over base. For example
     * overlay alpha 200 at opacity 0.5 gives 100, so opacity is expected within 0 to 1 to keep
     * alpha within 0 to 255.
     */
    public static int blendColorAlpha(int base, int overlay, float opacity) {
        int overlayAlpha = Math.round(Color.alpha(overlay) * opacity);
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, overlayAlpha), base);
    }

    /**
     * "supported" is true only when the permission exists and its owner is one specific package. A
     * permission not defined on the device gives supported false with granted null, and other
     * failures attach the exception JSON.
     */
    public static JSONObject getInstalledAppsPermissionInfo(Context context) {
        String permission = "com.android.permission.GET_INSTALLED_APPS";
        try {
            PackageManager packageManager = context.getPackageManager();
            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
            return DiagnosticTrace.jsonOf("name", permission, "supported", "com.lbe.security.miui".equals(info.packageName), "owner", info.packageName, "granted",
                    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        } catch (PackageManager.NameNotFoundException ignored) {
            return DiagnosticTrace.jsonOf("name", permission, "supported", false, "granted", JSONObject.NULL);
        } catch (Exception exception) {
            return DiagnosticTrace.jsonOf("name", permission, "supported", false, "error", DiagnosticTrace.exceptionJson(exception));
        }
    }

    public static void storeAppLocales(Context context, String appLocales) {
        synchronized (LOCK) {
            // An empty string clears the stored locales by deleting the file, and loadAppLocales
            // then returns "".
            if (appLocales.equals("")) {
                context.deleteFile(LOCALES_FILE_NAME);
                return;
            }
            FileOutputStream fos;
            try {
                fos = context.openFileOutput(LOCALES_FILE_NAME, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                Log.w(LOG_TAG, "Storing App Locales : FileNotFoundException: Cannot open file androidx.appcompat.app.AppCompatDelegate.application_locales_record_file for writing ");
                return;
            }
            // Writes a one-element XML document whose "locales" tag carries the locale string as
            // an attribute. MODE_PRIVATE replaces any earlier file, and write failures are only
            // logged.
            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fos, null);
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "locales");
                serializer.attribute(null, KEY_APP_LOCALES, appLocales);
                serializer.endTag(null, "locales");
                serializer.endDocument();
            } catch (Exception e2) {
                Log.w(LOG_TAG, "Storing App Locales : Failed to persist app-locales in storage ", e2);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * getClass() throws NullPointerException for a null originContext before plus runs. Elements
     * of originContext replace an added element with the same key, because the right-hand side of
     * plus wins.
     */
    public static CoroutineContext applyContext(CoroutineContext.Element addedContext, CoroutineContext originContext) {
        originContext.getClass();
        return addedContext.plus(originContext);
    }

    /**
     * Returns "" when the file is missing. Otherwise it returns the attribute of the first
     * "locales" element found.
     */
    public static String loadAppLocales(Context context) {
        String appLocales;
        synchronized (LOCK) {
            appLocales = "";
            FileInputStream fis;
            try {
                fis = context.openFileInput(LOCALES_FILE_NAME);
            } catch (FileNotFoundException e) {
                return "";
            }
            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(fis, "UTF-8");
                // Depth before the first next() is 0, so an end tag at depth 0 or less ends the
                // scan.
                int depth = xmlPullParser.getDepth();
                while (true) {
                    int next = xmlPullParser.next();
                    // The loop stops at the end of the document, at an end tag back at the
                    // starting depth, or at the first "locales" start tag.
                    if (next != XmlPullParser.END_DOCUMENT) {
                        if (next == XmlPullParser.END_TAG && xmlPullParser.getDepth() <= depth) {
                            break;
                        } else if (next != XmlPullParser.END_TAG && next != XmlPullParser.TEXT && xmlPullParser.getName().equals("locales")) {
                            appLocales = xmlPullParser.getAttributeValue(null, KEY_APP_LOCALES);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } catch (IOException | XmlPullParserException e2) {
                Log.w(LOG_TAG, "Reading app Locales : Unable to parse through file :androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // A file that yields no locales is deleted, so later reads take the missing-file path.
            if (appLocales.isEmpty()) {
                context.deleteFile(LOCALES_FILE_NAME);
            }
        }
        return appLocales;
    }

    /**
     * Appends each node's signing certificate from the little-endian lineage to result.lineage,
     * then compares the last entry with cert. Each exception type is reported as its own issue:
     * SecurityException as did-not-verify, IllegalArgumentException as a certificate mismatch, and
     * anything else as a malformed lineage.
     */
    public static void parseSignerBlock(byte[] signerBlock, SignerCert cert, VerifyResult result) {
        try {
            List entries = SourceStampCertificateLineage.readSigningCertificateLineage(ByteBuffer.wrap(signerBlock).order(ByteOrder.LITTLE_ENDIAN));
            ArrayList lineage = result.lineage;
            for (int i = 0; i < entries.size(); i++) {
                lineage.add(((SigningCertificateNode) entries.get(i)).signingCert);
            }
            // With no values collected, get(-1) throws; it is caught below and reported as a
            // malformed lineage. Otherwise the last collected value must equal cert.
            Object lastEntry = lineage.get(lineage.size() - 1);
            if (!cert.equals(lastEntry)) {
                result.addError(ApkVerificationIssue.SOURCE_STAMP_POR_CERT_MISMATCH);
            }
        } catch (SecurityException e) {
            result.addError(ApkVerificationIssue.SOURCE_STAMP_POR_DID_NOT_VERIFY);
        } catch (IllegalArgumentException e) {
            result.addError(ApkVerificationIssue.SOURCE_STAMP_POR_CERT_MISMATCH);
        } catch (Exception e) {
            result.addError(ApkVerificationIssue.SOURCE_STAMP_MALFORMED_LINEAGE);
        }
    }

    /**
     * Synchronized on the class, so two checks never write the file at once. The record joins the
     * package description with the selected package, the permission info, device make, model and
     * SDK level.
     */
    public static synchronized void saveCheckResult(Context context, JSONObject app, String origin) {
        JSONObject json = DiagnosticTrace.jsonOf("checked_unix_ms", System.currentTimeMillis(), "origin", origin, "selected_package", getSelectedPackage(context), "app", app,
                "app_list_permission", getInstalledAppsPermissionInfo(context), "manufacturer", Build.MANUFACTURER, "model", Build.MODEL, "sdk", Build.VERSION.SDK_INT);
        // AtomicFile writes to a separate file and commits only in finishWrite. On failure
        // failWrite discards the partial write and the previous record stays, while the exception
        // itself is swallowed.
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), PREF_LAST_CHECK));
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            // Pretty-printed with an indent of 2 and encoded as UTF-8.
            stream.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception ignored) {
            if (stream != null) {
                file.failWrite(stream);
            }
        }
    }

    public static boolean validateGamePackage(Context context, String packageName, int expectedUid) {
        // The stored origin is always "capture_preflight".
        JSONObject app = describePackage(context, packageName);
        saveCheckResult(context, app, "capture_preflight");
        // application_uid falls back to -1 when absent, so a package that never resolved cannot
        // match. The expected uid must itself be an app uid.
        boolean accepted = app.optBoolean("resolved") && expectedUid >= Process.FIRST_APPLICATION_UID && app.optInt("application_uid", -1) == expectedUid;
        // A resolved package that still fails must have a uid mismatch or an expected uid below
        // the app range, and it gets a message asking the user to reselect the game. An unresolved
        // package gets a message asking the user to choose a game and check app-info read
        // permission. For example resolved with expected 10123 but actual 10200 shows the first
        // message.
        if (!accepted) {
            String message = app.optBoolean("resolved") ? "所选游戏的应用 UID 已变化，请重新选择游戏后开始采集" : "无法识别所选游戏。请点击“选择游戏”，并检查应用信息读取权限";
            ToastLogger.show(message);
        }
        return accepted;
    }

    public static String getSelectedPackage(Context context) {
        // Returns "" when nothing has been saved, and getLaunchableApps relies on that to skip the
        // entry.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_PACKAGE, "");
    }

    /**
     * With both filters null nothing matches, and with only one filter present that filter alone
     * decides. With both present a tag is rejected only if it is excluded and not also included.
     * For example tag "a" with include {a} and exclude {a} matches.
     */
    public static boolean matchesFilter(Object tag, Collection<?> filter, Collection<?> excludeFilter) {
        if (filter == null && excludeFilter == null) {
            return false;
        }
        if (excludeFilter == null) {
            return filter.contains(tag);
        }
        if (filter == null) {
            return !excludeFilter.contains(tag);
        }
        return !excludeFilter.contains(tag) || filter.contains(tag);
    }

    public static void verifySignatures(byte[] signedData, int minSdkVersion,
                                        SignerCert signer, ByteBuffer signatures,
                                        VerifyResult result) {
        // Parse the signatures block and identify supported signature algorithms.
        ArrayList<SignatureRecord> signatureRecords = new ArrayList<>(1);
        // 1-based index of the record being parsed, reported with a malformed signature error.
        int signatureIndex = 0;
        while (signatures.hasRemaining()) {
            signatureIndex++;
            try {
                // Each record is a length-prefixed slice holding an int algorithm id followed by
                // length-prefixed signature bytes.
                ByteBuffer signature = ByteReader.getLengthPrefixedSlice(signatures);
                int sigAlgorithmId = signature.getInt();
                byte[] sigBytes = ByteReader.readLengthPrefixedBytes(signature);
                SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.findById(sigAlgorithmId);
                // Unknown algorithm ids are only warned about and skipped. If none remain, no
                // signature is reported.
                if (signatureAlgorithm == null) {
                    result.warnings.add(new ErrorEntry(ApkVerificationIssue.SOURCE_STAMP_UNKNOWN_SIG_ALGORITHM, new Object[]{sigAlgorithmId}));
                    continue;
                }

                signatureRecords.add(new SignatureRecord(signatureAlgorithm, sigBytes));
            } catch (ApkFormatException | BufferUnderflowException e) {
                // One malformed record aborts the whole block, even if earlier records were good.
                result.addError(ApkVerificationIssue.SOURCE_STAMP_MALFORMED_SIGNATURE, signatureIndex);
                return;
            }
        }

        if (signatureRecords.isEmpty()) {
            result.addError(ApkVerificationIssue.SOURCE_STAMP_NO_SIGNATURE);
            return;
        }

        // Verify the signatures selected for the supported SDK range.
        ArrayList<SignatureRecord> signaturesToVerify = null;
        try {
            // The selection covers minSdkVersion up to Integer.MAX_VALUE. If no selected algorithm
            // supports that range, the error lists every parsed algorithm joined by ", ".
            signaturesToVerify = ByteReader.getSignaturesToVerify(signatureRecords, minSdkVersion, Integer.MAX_VALUE, true);
        } catch (NoApkSupportedSignaturesException e) {
            StringBuilder sb = new StringBuilder();
            for (SignatureRecord sig : signatureRecords) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(sig.algorithm);
            }
            result.addError(ApkVerificationIssue.SOURCE_STAMP_NO_SUPPORTED_SIGNATURE, sb.toString(), e);
            return;
        }

        // Every selected signature must verify over signedData with the signer's public key. The
        // first exception or failed check records an error and returns, so later signatures are
        // not checked.
        for (SignatureRecord sig : signaturesToVerify) {
            SignatureAlgorithm signatureAlgorithm = sig.algorithm;
            Pair<String, ? extends AlgorithmParameterSpec> sigAlgAndParams = signatureAlgorithm.getJcaSignatureAlgorithmAndParams();
            String jcaSignatureAlgorithm = sigAlgAndParams.getFirst();
            AlgorithmParameterSpec jcaSignatureAlgorithmParams = sigAlgAndParams.getSecond();

            // parseSignerInfo returns before reaching here whenever the certificate failed to
            // parse or its digest mismatched, because both paths add an error. That keeps signer
            // non-null on this path.
            PublicKey publicKey = signer.certificate.getPublicKey();
            boolean sigVerified = false;
            try {
                Signature signature = Signature.getInstance(jcaSignatureAlgorithm);
                signature.initVerify(publicKey);
                // Algorithm parameters, when the algorithm has any, are applied after initVerify
                // and before the data is fed in.
                if (jcaSignatureAlgorithmParams != null) {
                    signature.setParameter(jcaSignatureAlgorithmParams);
                }
                signature.update(signedData);
                sigVerified = signature.verify(sig.signature);
            } catch (InvalidKeyException | InvalidAlgorithmParameterException
                     | SignatureException | NoSuchAlgorithmException e) {
                result.addError(ApkVerificationIssue.SOURCE_STAMP_VERIFY_EXCEPTION, signatureAlgorithm, e);
                return;
            }
            if (!sigVerified) {
                result.addError(ApkVerificationIssue.SOURCE_STAMP_DID_NOT_VERIFY, signatureAlgorithm);
                return;
            }
        }
    }

    /**
     * Reads, in order, a length-prefixed certificate, a signatures section, and an optional
     * signed-data section with its own signatures. Each stage runs only while result has no errors
     * and is not complete.
     */
    public static void parseSignerInfo(ByteBuffer signer, CertificateFactory certFactory, VerifyResult result,
                                       HashMap contentDigests,
                                       byte[] signerBlock, int minSdkVersion)
            throws NoSuchAlgorithmException, ApkFormatException {
        // Warnings are collected in the result's own list, so they survive alongside any errors.
        ArrayList warnings = result.warnings;

        // Read the signer's encoded certificate.
        byte[] encodedCertificate = ByteReader.readLengthPrefixedBytes(signer);

        // The certificate is only used for verification when its SHA-256 digest matches the expected one.
        SignerCert signerCert = null;
        parseCertificate: {
            X509Certificate certificate;
            try {
                certificate = (X509Certificate) certFactory.generateCertificate(
                        new ByteArrayInputStream(encodedCertificate));
            } catch (CertificateException e) {
                result.addError(ApkVerificationIssue.SOURCE_STAMP_MALFORMED_CERTIFICATE, e);
                break parseCertificate;
            }
            SignerCert parsedCert = new SignerCert(certificate, encodedCertificate);
            result.certificates.add(parsedCert);
            // The SHA-256 of the encoded certificate must equal signerBlock, the expected digest.
            // The certificate is still added to result.certificates when it mismatches, and both
            // digests are reported in hex.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(encodedCertificate);
            byte[] digest = messageDigest.digest();
            if (!Arrays.equals(signerBlock, digest)) {
                result.addError(ApkVerificationIssue.SOURCE_STAMP_CERTIFICATE_MISMATCH_BETWEEN_SIGNATURE_BLOCK_AND_APK,
                        UpdateManager.toHex(digest),
                        UpdateManager.toHex(signerBlock));
            } else {
                signerCert = parsedCert;
            }
        }
        if (result.hasErrors() || result.isComplete()) {
            return;
        }

        // Verify the signatures over content digests.
        ByteBuffer signatures = ByteReader.getLengthPrefixedSlice(signer);
        HashMap<Integer, ByteBuffer> contentDigestsToVerify = new HashMap<>();
        while (signatures.hasRemaining()) {
            ByteBuffer signature = ByteReader.getLengthPrefixedSlice(signatures);
            int sigAlgorithmId = signature.getInt();
            ByteBuffer sigBlock = ByteReader.getLengthPrefixedSlice(signature);
            contentDigestsToVerify.put(sigAlgorithmId, sigBlock);
        }

        // contentDigests maps an algorithm id to the digest bytes that the matching signature
        // block must sign.
        for (Object item : contentDigests.entrySet()) {
            Map.Entry digestEntry = (Map.Entry) item;
            int signatureAlgorithmId = (Integer) digestEntry.getKey();
            // A v3.1 scheme digest produces only a warning and needs no matching signature. Any
            // other digest id without a signature block fails with no signature.
            if (signatureAlgorithmId == ApkSigningBlockUtils.VERSION_APK_SIGNATURE_SCHEME_V31) {
                warnings.add(new ErrorEntry(ApkVerificationIssue.SOURCE_STAMP_SIGNATURE_SCHEME_NOT_AVAILABLE,
                        new Object[]{ApkSigningBlockUtils.VERSION_APK_SIGNATURE_SCHEME_V31}));
                continue;
            }

            if (!contentDigestsToVerify.containsKey(digestEntry.getKey())) {
                result.addError(ApkVerificationIssue.SOURCE_STAMP_NO_SIGNATURE);
                return;
            }
            // The digest bytes are the signed data and the block found for the same id supplies
            // the signatures.
            verifySignatures((byte[]) digestEntry.getValue(),
                    minSdkVersion,
                    signerCert,
                    contentDigestsToVerify.get(digestEntry.getKey()),
                    result);
            if (result.hasErrors() || result.isComplete()) {
                return;
            }
        }
        // Optional additional signed data with its own signatures and attributes.
        if (signer.hasRemaining()) {
            // Trailing section: the signed data comes first, then the signatures over it.
            ByteBuffer signedData = ByteReader.getLengthPrefixedSlice(signer);
            ByteBuffer signedDataSignatures = ByteReader.getLengthPrefixedSlice(signer);

            int signedDataLength = signedData.remaining();
            byte[] signedDataBytes = new byte[signedDataLength];
            signedData.get(signedDataBytes);
            ((Buffer) signedData).flip();
            verifySignatures(signedDataBytes, minSdkVersion, signerCert, signedDataSignatures, result);
            if (result.isComplete() || result.hasErrors()) {
                return;
            }

            // Attributes are the first length-prefixed field inside the signed data, and each one
            // is an int id followed by its raw value.
            ByteBuffer attributes = ByteReader.getLengthPrefixedSlice(signedData);
            int attrCount = 0;
            while (attributes.hasRemaining()) {
                attrCount++;
                try {
                    ByteBuffer attribute = ByteReader.getLengthPrefixedSlice(attributes);
                    int id = attribute.getInt();
                    byte[] value = new byte[attribute.remaining()];
                    attribute.get(value);
                    if (id == SourceStampConstants.PROOF_OF_ROTATION_ATTR_ID) {
                        parseSignerBlock(value, signerCert, result);
                    } else if (id == SourceStampConstants.STAMP_TIME_ATTR_ID) {
                        // The stamp time is 8 little-endian bytes of seconds. A value of 0 or less
                        // is an error, but the loop goes on to later attributes.
                        long timestampSeconds = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getLong();
                        if (timestampSeconds <= 0L) {
                            result.addError(ApkVerificationIssue.SOURCE_STAMP_INVALID_TIMESTAMP, timestampSeconds);
                        }
                    } else {
                        // Unknown attribute ids are only warned about, so newer attributes don't
                        // fail verification.
                        warnings.add(new ErrorEntry(ApkVerificationIssue.SOURCE_STAMP_UNKNOWN_ATTRIBUTE, new Object[]{id}));
                    }
                } catch (ApkFormatException | BufferUnderflowException e) {
                    // attrCount is the 1-based position of the attribute that failed to parse, and
                    // parsing stops there.
                    result.addError(ApkVerificationIssue.SOURCE_STAMP_MALFORMED_ATTRIBUTE, attrCount);
                    return;
                }
            }

        }
    }

    /**
     * Installs the thread-context elements of coroutineContext, runs function2 with receiver and a
     * ContinuationWrapper, and restores the previous thread context in finally even if the block
     * throws. The return value is the block's result or the COROUTINE_SUSPENDED marker.
     */
    public static final Object withContextSafe(CoroutineContext coroutineContext, Object receiver, Object countOrElement, Function2 function2, Continuation continuation) {
        ContinuationWrapper wrapper;
        Object initialResult;
        Object context = ThreadContextKt.updateThreadContext(coroutineContext, countOrElement);
        try {
            wrapper = new ContinuationWrapper(continuation, coroutineContext);
            // Throws ClassCastException before the call unless function2 takes two arguments.
            TypeIntrinsics.beforeCheckcastToFunctionOfArity(function2, 2);
            initialResult = function2.invoke(receiver, wrapper);
        } finally {
            ThreadContextKt.restoreThreadContext(coroutineContext, context);
        }
        // On suspension the original continuation is only null-checked here, and the marker is
        // passed back to the caller.
        if (initialResult == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            continuation.getClass();
        }
        return initialResult;
    }

}
