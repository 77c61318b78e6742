// Stand-in for the market's file hosts: makes the icons, screenshots, APKs, data packages and patches the stand-in API server serves.
package stub.market;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Deterministic file maker: the same arguments always give the same bytes. */
public final class MarketFiles {

    private MarketFiles() {
    }

    /** A solid-colour PNG; rgb is 0xRRGGBB. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * An APK of {@code size} bytes: a binary AndroidManifest.xml (package, versionCode,
     * versionName, label) and a filler seeded by the package, so versions of an app differ little.
     */
    public static byte[] apk(String packageName, int versionCode, String versionName, String label, int size)
            throws IOException {
        byte[] manifest = manifest(packageName, versionCode, versionName, label);
        int overhead = zip("AndroidManifest.xml", manifest, "assets/payload.bin", new byte[0]).length;
        byte[] filler = new byte[Math.max(0, size - overhead)];
        new Random(packageName.hashCode()).nextBytes(filler);
        return zip("AndroidManifest.xml", manifest, "assets/payload.bin", filler);
    }

    /** A data package: the app's APK at the top and its data under {@code dataPath}. */
    static byte[] dataPackage(byte[] apk, String packageName, String dataPath) throws IOException {
        return zip(packageName + ".apk", apk, dataPath + "/main.obb", new byte[8192]);
    }

    /** A bsdiff patch (io.sigpipe:jbsdiff) that turns {@code oldBytes} into {@code newBytes}. */
    static byte[] patch(byte[] oldBytes, byte[] newBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        io.sigpipe.jbsdiff.Diff.diff(oldBytes, newBytes, out);
        return out.toByteArray();
    }

    /** A zip of two stored entries with a fixed time. */
    private static byte[] zip(String name1, byte[] data1, String name2, byte[] data2) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        String[] names = {name1, name2};
        byte[][] data = {data1, data2};
        for (int i = 0; i < 2; i++) {
            ZipEntry entry = new ZipEntry(names[i]);
            entry.setTime(1700000000000L);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data[i].length);
            CRC32 crc = new CRC32();
            crc.update(data[i]);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data[i]);
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    // ---- binary XML (the compiled AndroidManifest.xml form) ----

    /**
     * {@code <manifest package=.. android:versionCode=.. android:versionName=..>
     * <application android:label=../></manifest>} in binary XML.
     */
    private static byte[] manifest(String packageName, int versionCode, String versionName, String label) {
        // The first three strings are the attribute names the resource map gives ids to.
        String[] strings = {"label", "versionCode", "versionName", "android",
                "http://schemas.android.com/apk/res/android", "package", "manifest", "application", packageName,
                versionName, label};
        final int sLabel = 0, sCode = 1, sName = 2, sPrefix = 3, sNs = 4, sPackage = 5, sManifest = 6,
                sApplication = 7, sPackageValue = 8, sNameValue = 9, sLabelValue = 10;
        int[] ids = {0x01010001, 0x0101021b, 0x0101021c};

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // string pool (UTF-16)
        ByteArrayOutputStream chars = new ByteArrayOutputStream();
        int[] offsets = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            offsets[i] = chars.size();
            writeShort(chars, strings[i].length());
            for (char c : strings[i].toCharArray()) {
                writeShort(chars, c);
            }
            writeShort(chars, 0);
        }
        while (chars.size() % 4 != 0) {
            chars.write(0);
        }
        int stringsStart = 28 + strings.length * 4;
        writeShort(body, 0x0001);
        writeShort(body, 28);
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
        writeShort(body, 0x0180);
        writeShort(body, 8);
        writeInt(body, 8 + ids.length * 4);
        for (int id : ids) {
            writeInt(body, id);
        }
        writeNode(body, 0x0100, 24); // namespace start
        writeInt(body, sPrefix);
        writeInt(body, sNs);
        // <manifest>, attributes in resource id order, then the one without id
        startElement(body, sManifest, 3);
        attribute(body, sNs, sCode, -1, 0x10, versionCode);
        attribute(body, sNs, sName, sNameValue, 0x03, sNameValue);
        attribute(body, -1, sPackage, sPackageValue, 0x03, sPackageValue);
        startElement(body, sApplication, 1);
        attribute(body, sNs, sLabel, sLabelValue, 0x03, sLabelValue);
        endElement(body, sApplication);
        endElement(body, sManifest);
        writeNode(body, 0x0101, 24); // namespace end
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
        writeNode(out, 0x0102, 36 + attrCount * 20);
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
        writeShort(out, v);
        writeShort(out, v >>> 16);
    }
}
