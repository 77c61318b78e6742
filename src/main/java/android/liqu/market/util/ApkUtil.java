package android.liqu.market.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqucn.util.FileUtil;
import android.liqucn.util.HanziToPinyin;
import android.liqucn.util.codec.MD5;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Facts about installed packages and APK files, read through the PackageManager.
 */
public class ApkUtil {

    /** The own app's version code. */
    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    /** The installed version code of the package; -1 when it is not installed. */
    public static int getVersionCode(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? -1 : info.versionCode;
    }

    /** The own app's version name. */
    public static String getVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    /** The installed version name of the package; "" when it is not installed or has none. */
    public static String getVersionName(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    /** True when the package is installed as a system app. */
    public static boolean isSystemApp(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info != null && isSystem(info.applicationInfo);
    }

    /** The label of the installed package, or null. */
    public static String getInstalledAppName(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? null
                : String.valueOf(info.applicationInfo.loadLabel(context.getPackageManager()));
    }

    /** The APK file of the installed package, or null. */
    public static String getInstalledAppFilePath(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? null : info.applicationInfo.sourceDir;
    }

    /**
     * The installed package as an App, or null when it is not installed (or is a system app and
     * includeSystemApp is false); loadIcon fills mIconDrawable, loadSortKey mSortKey.
     */
    public static App getInstalledApp(Context context, String packageName,
            boolean includeSystemApp, boolean loadIcon, boolean loadSortKey) {
        PackageInfo info = getPackageInfo(context, packageName);
        if (info == null || (!includeSystemApp && isSystem(info.applicationInfo))) {
            return null;
        }
        return toApp(context.getPackageManager(), info, loadIcon, loadSortKey);
    }

    /** The installed packages as Apps; the flags mean what they mean for getInstalledApp. */
    public static List<App> getInstalledAppList(Context context, boolean includeSystemApp,
            boolean loadIcon, boolean loadSortKey) {
        List<App> result = new ArrayList<App>();
        PackageManager pm = context.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (includeSystemApp || !isSystem(info.applicationInfo)) {
                result.add(toApp(pm, info, loadIcon, loadSortKey));
            }
        }
        return result;
    }

    /** The APK file as an App (icon not loaded), or null when it is no readable APK. */
    public static App getApkFileInfo(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        String path = apkFile.getAbsolutePath();
        PackageInfo info = getArchiveInfo(pm, path);
        if (info == null) {
            return null;
        }
        App app = new App();
        app.mPackageName = info.packageName;
        app.mVersionName = info.versionName;
        app.mVersionCode = info.versionCode;
        app.mName = String.valueOf(info.applicationInfo.loadLabel(pm));
        app.mSize = apkFile.length();
        app.mSizeText = FileUtil.formatFileSize(app.mSize);
        app.mDate = apkFile.lastModified();
        app.mFilePath = path;
        return app;
    }

    /** The icon of the APK file, or null (also for a null path). */
    public static Drawable getApkFileIcon(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = apkPath == null ? null : getArchiveInfo(pm, apkPath);
        return info == null ? null : info.applicationInfo.loadIcon(pm);
    }

    /** True when the file reads as an APK. */
    public static boolean isApkFileAvailable(Context context, String apkPath) {
        return new File(apkPath).isFile()
                && getArchiveInfo(context.getPackageManager(), apkPath) != null;
    }

    /**
     * The MD5 (lowercase hex) of the APK's signing certificate, read from its JAR signature
     * (META-INF/*.RSA, *.DSA or *.EC); null when the file carries none.
     */
    public static String getSignatures(String apkPath) throws Exception {
        ZipFile zip = new ZipFile(apkPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().toUpperCase();
                if (!name.startsWith("META-INF/") || name.indexOf('/', 9) != -1
                        || !(name.endsWith(".RSA") || name.endsWith(".DSA")
                                || name.endsWith(".EC"))) {
                    continue;
                }
                InputStream in = zip.getInputStream(entry);
                try {
                    Collection<? extends Certificate> certs = CertificateFactory
                            .getInstance("X.509").generateCertificates(in);
                    for (Certificate cert : certs) {
                        return MD5.md5Hex(cert.getEncoded());
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
        return null;
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The package info of an APK file, with its paths set so label and icon can be loaded. */
    private static PackageInfo getArchiveInfo(PackageManager pm, String apkPath) {
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info != null) {
            info.applicationInfo.sourceDir = apkPath;
            info.applicationInfo.publicSourceDir = apkPath;
        }
        return info;
    }

    private static boolean isSystem(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static App toApp(PackageManager pm, PackageInfo info, boolean loadIcon,
            boolean loadSortKey) {
        ApplicationInfo ai = info.applicationInfo;
        App app = new App();
        app.mPackageName = info.packageName;
        app.mVersionName = info.versionName;
        app.mVersionCode = info.versionCode;
        app.mApplicationInfo = ai;
        app.mIsInstalled = true;
        app.mIsSystemApp = isSystem(ai);
        app.mFilePath = ai.sourceDir;
        app.mDate = info.lastUpdateTime;
        app.mName = String.valueOf(ai.loadLabel(pm));
        if (ai.sourceDir != null) {
            app.mSize = new File(ai.sourceDir).length();
        }
        app.mSizeText = FileUtil.formatFileSize(app.mSize);
        if (loadIcon) {
            app.mIconDrawable = ai.loadIcon(pm);
        }
        if (loadSortKey) {
            app.mSortKey = HanziToPinyin.getInstance().convert2SortKey(app.mName);
        }
        return app;
    }
}
