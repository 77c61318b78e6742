// Stand-in for the market's file hosts: makes the icons, screenshots, APKs, data packages and patches the stand-in API server serves.
package stub.market;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Deterministic file maker: the same arguments always give the same bytes, so sizes and MD5s
 * named in the API answers stay stable between runs.
 */
public final class MarketFiles {

    /** Fixed entry time, so generated zips do not depend on the clock. */
    private static final long ZIP_TIME = 1700000000000L;

    private MarketFiles() {
    }

    /** A solid-colour PNG of the given size; rgb is 0xRRGGBB. */
    public static byte[] png(int width, int height, int rgb) {
        try {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(row);
            }
            Deflater deflater = new Deflater(9);
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                idat.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeIntBE(ihdr, width);
            writeIntBE(ihdr, height);
            ihdr.write(new byte[] {8, 2, 0, 0, 0}); // 8 bit, RGB, deflate, no filter, no interlace
            pngChunk(out, "IHDR", ihdr.toByteArray());
            pngChunk(out, "IDAT", idat.toByteArray());
            pngChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeIntBE(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeIntBE(out, (int) crc.getValue());
    }

    private static void writeIntBE(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /**
     * An APK of exactly {@code size} bytes (when size is large enough): a zip holding a binary
     * AndroidManifest.xml (package, versionCode, versionName, application label) and a filler
     * asset. The filler is seeded by the package name, and only a short block changes with the
     * version code, so two versions of one app differ little and patch well.
     */
    public static byte[] apk(String packageName, int versionCode, String versionName, String label, int size) {
        byte[] manifest = manifest(packageName, versionCode, versionName, label);
        byte[] first = apkWithFiller(packageName, versionCode, manifest, 0);
        int fill = Math.max(0, size - first.length);
        return fill == 0 ? first : apkWithFiller(packageName, versionCode, manifest, fill);
    }

    private static byte[] apkWithFiller(String packageName, int versionCode, byte[] manifest, int fill) {
        byte[] filler = new byte[fill];
        new Random(packageName.hashCode()).nextBytes(filler);
        Random versionRandom = new Random(packageName.hashCode() * 31L + versionCode);
        for (int i = 0; i < Math.min(fill, 256); i++) {
            filler[(i * 97) % fill] = (byte) versionRandom.nextInt();
        }
        List<Object[]> entries = new ArrayList<Object[]>();
        entries.add(new Object[] {"AndroidManifest.xml", manifest});
        entries.add(new Object[] {"assets/payload.bin", filler});
        return storedZip(entries);
    }

    /**
     * A data package: a zip holding the app's APK at the top and a data folder at
     * {@code dataPath} (relative to external storage, where the client unpacks it).
     */
    public static byte[] dataPackage(byte[] apk, String packageName, String dataPath) {
        byte[] data = new byte[8192];
        new Random(dataPath.hashCode()).nextBytes(data);
        List<Object[]> entries = new ArrayList<Object[]>();
        entries.add(new Object[] {packageName + ".apk", apk});
        entries.add(new Object[] {dataPath + "/", null});
        entries.add(new Object[] {dataPath + "/main.obb", data});
        return storedZip(entries);
    }

    /** A bsdiff patch (io.sigpipe:jbsdiff) that turns {@code oldBytes} into {@code newBytes}. */
    public static byte[] patch(byte[] oldBytes, byte[] newBytes) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            io.sigpipe.jbsdiff.Diff.diff(oldBytes, newBytes, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex MD5 of the bytes. */
    public static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] storedZip(List<Object[]> entries) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bos);
            for (Object[] e : entries) {
                ZipEntry entry = new ZipEntry((String) e[0]);
                byte[] data = e[1] == null ? new byte[0] : (byte[]) e[1];
                entry.setTime(ZIP_TIME);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCompressedSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
            zip.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- binary XML (the compiled AndroidManifest.xml form) ----

    private static final int ATTR_LABEL = 0x01010001;
    private static final int ATTR_VERSION_CODE = 0x0101021b;
    private static final int ATTR_VERSION_NAME = 0x0101021c;
    private static final int ATTR_MIN_SDK = 0x0101020c;
    private static final int ATTR_TARGET_SDK = 0x01010270;
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * {@code <manifest package=.. android:versionCode=.. android:versionName=..>
     * <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="28"/>
     * <application android:label=../></manifest>} in binary XML.
     */
    static byte[] manifest(String packageName, int versionCode, String versionName, String label) {
        // The first five strings are the attribute names the resource map gives ids to.
        String[] strings = {"label", "minSdkVersion", "versionCode", "versionName", "targetSdkVersion",
                "android", ANDROID_NS, "package", "manifest", "uses-sdk", "application", packageName,
                versionName, label};
        final int sLabel = 0, sMinSdk = 1, sCode = 2, sName = 3, sTargetSdk = 4, sPrefix = 5, sNs = 6,
                sPackage = 7, sManifest = 8, sUsesSdk = 9, sApplication = 10, sPackageValue = 11,
                sNameValue = 12, sLabelValue = 13;

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // string pool (UTF-16)
        ByteArrayOutputStream chars = new ByteArrayOutputStream();
        int[] offsets = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            offsets[i] = chars.size();
            String s = strings[i];
            writeShort(chars, s.length());
            for (int c = 0; c < s.length(); c++) {
                writeShort(chars, s.charAt(c));
            }
            writeShort(chars, 0);
        }
        while (chars.size() % 4 != 0) {
            chars.write(0);
        }
        int poolHeader = 28;
        int stringsStart = poolHeader + strings.length * 4;
        writeShort(body, 0x0001);
        writeShort(body, poolHeader);
        writeInt(body, stringsStart + chars.size());
        writeInt(body, strings.length);
        writeInt(body, 0);
        writeInt(body, 0);
        writeInt(body, stringsStart);
        writeInt(body, 0);
        for (int off : offsets) {
            writeInt(body, off);
        }
        body.write(chars.toByteArray(), 0, chars.size());
        // resource map
        int[] ids = {ATTR_LABEL, ATTR_MIN_SDK, ATTR_VERSION_CODE, ATTR_VERSION_NAME, ATTR_TARGET_SDK};
        writeShort(body, 0x0180);
        writeShort(body, 8);
        writeInt(body, 8 + ids.length * 4);
        for (int id : ids) {
            writeInt(body, id);
        }
        // namespace start
        writeNode(body, 0x0100, 24);
        writeInt(body, sPrefix);
        writeInt(body, sNs);
        // <manifest>, attributes in resource id order, then the ones without id
        startElement(body, sManifest, 3);
        attribute(body, sNs, sCode, -1, 0x10, versionCode);
        attribute(body, sNs, sName, sNameValue, 0x03, sNameValue);
        attribute(body, -1, sPackage, sPackageValue, 0x03, sPackageValue);
        // <uses-sdk>
        startElement(body, sUsesSdk, 2);
        attribute(body, sNs, sMinSdk, -1, 0x10, 21);
        attribute(body, sNs, sTargetSdk, -1, 0x10, 28);
        endElement(body, sUsesSdk);
        // <application>
        startElement(body, sApplication, 1);
        attribute(body, sNs, sLabel, sLabelValue, 0x03, sLabelValue);
        endElement(body, sApplication);
        endElement(body, sManifest);
        writeNode(body, 0x0101, 24);
        writeInt(body, sPrefix);
        writeInt(body, sNs);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, 0x0003);
        writeShort(out, 8);
        writeInt(out, 8 + body.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static void writeNode(ByteArrayOutputStream out, int type, int size) {
        writeShort(out, type);
        writeShort(out, 16);
        writeInt(out, size);
        writeInt(out, 1); // line number
        writeInt(out, -1); // comment
    }

    private static void startElement(ByteArrayOutputStream out, int name, int attrCount) {
        writeNode(out, 0x0102, 16 + 20 + attrCount * 20);
        writeInt(out, -1); // namespace
        writeInt(out, name);
        writeShort(out, 20); // attribute start
        writeShort(out, 20); // attribute size
        writeShort(out, attrCount);
        writeShort(out, 0); // id index
        writeShort(out, 0); // class index
        writeShort(out, 0); // style index
    }

    private static void attribute(ByteArrayOutputStream out, int ns, int name, int raw, int type, int data) {
        writeInt(out, ns);
        writeInt(out, name);
        writeInt(out, raw);
        writeShort(out, 8);
        out.write(0);
        out.write(type);
        writeInt(out, data);
    }

    private static void endElement(ByteArrayOutputStream out, int name) {
        writeNode(out, 0x0103, 24);
        writeInt(out, -1);
        writeInt(out, name);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }
}
