// Builds update packages for the server stand-in the way a release build would: aapt packages a
// manifest with the app's id and the new version code, apksig's ApkSigner signs it. Also sets the
// signing certificate that the phone's package manager reports for the installed app.
package com.qualavia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

public final class ReleaseApk {
    /** A signing key and its certificate. */
    public static final class Signer {
        public final PrivateKey key;
        public final X509Certificate certificate;

        Signer(PrivateKey key, X509Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    static final char[] PASSWORD = "changeit".toCharArray();
    private static final File DIR = tempDir();
    public static final Signer APP = signer("app");
    public static final Signer OTHER = signer("other");

    private ReleaseApk() {}

    private static File tempDir() {
        try {
            return Files.createTempDirectory("release").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Signer signer(String name) {
        try {
            KeyStore keys = keyStore(name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name);
            return new Signer((PrivateKey) keys.getKey(name, PASSWORD), (X509Certificate) keys.getCertificate(name));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new key pair and its self-signed certificate, made with the JDK's keytool; password "changeit". */
    static KeyStore keyStore(String alias, String... options) throws Exception {
        File store = new File(Files.createTempDirectory(DIR.toPath(), "keys").toFile(), alias + ".p12");
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", alias, "-validity", "30"));
        command.addAll(Arrays.asList(options));
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /** A signed package of the given id and version. */
    public static File build(String packageName, int versionCode, Signer signer) throws Exception {
        File dir = Files.createTempDirectory(DIR.toPath(), "apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // The package holds only this manifest, with no code or resources, unlike a real release
        // build; versionName is simply the version code as text, and minSdkVersion 26 matches the
        // signer's setting below.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode
                + "\"><uses-sdk android:minSdkVersion=\"26\"/><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(dir, "unsigned.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath())
                .redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + output);
        File signed = new File(dir, versionCode + ".apk");
        new ApkSigner.Builder(Collections.singletonList(new ApkSigner.SignerConfig.Builder(
                "release", signer.key, Collections.singletonList(signer.certificate)).build()))
                .setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(26).build().sign();
        return signed;
    }

    /** Makes the phone report the given signer as the installed app's. */
    public static void setInstalledSigner(Context context, Signer signer) throws Exception {
        // On a phone the package manager reads the signing certificate from the installed package
        // itself; here it is written straight into Robolectric's package record, so it need not
        // match any package that was actually built or installed.
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[]{new Signature(signer.certificate.getEncoded())});
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = signingInfo;
    }
}
