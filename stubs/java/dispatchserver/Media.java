// Stand-in for the taxi dispatch server, written from the app's requests: generated tiles, audio and digests.
package dispatchserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Bytes the server makes itself: PNG tiles and photos, a WAV voice note, digests, HTTP dates. */
public final class Media {

    private Media() {
    }

    /** A 256×256 PNG of one solid colour derived from z/x/y (truecolour, no alpha). */
    public static byte[] tilePng(int z, int x, int y) {
        // The colour comes from z, x and y alone, with no map data behind it, so the tiles differ
        // only in shade.
        int rgb = 0x404040 + ((z * 37 + x * 101 + y * 53) & 0x7F) * 0x010101 ^ ((x & 3) << 20 | (y & 3) << 12 | (z & 3) << 4);
        return solidPng(256, 256, rgb);
    }

    public static byte[] solidPng(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] row = new byte[1 + width * 3];
            for (int i = 0; i < width; i++) {
                row[1 + i * 3] = (byte) (rgb >> 16);
                row[2 + i * 3] = (byte) (rgb >> 8);
                row[3 + i * 3] = (byte) rgb;
            }
            for (int j = 0; j < height; j++) {
                raw.write(row);
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.writeByte(8);  // bit depth
            d.writeByte(2);  // colour type: RGB
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(0);
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A short mono 8 kHz 16-bit PCM WAV: a tone whose pitch depends on the seed. */
    public static byte[] wav(long seed, int millis) {
        // The voice note is a generated sine tone rather than recorded speech. The seed only picks
        // its pitch, which is 440 Hz plus 0 to 7 steps of 55 Hz, so at most 825 Hz.
        int rate = 8000;
        int samples = rate * millis / 1000;
        double freq = 440 + (Math.abs(seed) % 8) * 55;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int dataLen = samples * 2;
        writeAscii(out, "RIFF");
        le32(out, 36 + dataLen);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        le32(out, 16);
        le16(out, 1);           // PCM
        le16(out, 1);           // mono
        le32(out, rate);
        le32(out, rate * 2);    // byte rate
        le16(out, 2);           // block align
        le16(out, 16);          // bits
        writeAscii(out, "data");
        le32(out, dataLen);
        for (int i = 0; i < samples; i++) {
            le16(out, (int) (Math.sin(2 * Math.PI * freq * i / rate) * 8000));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xFFFF);
        le16(out, (v >>> 16) & 0xFFFF);
    }

    /** Lower-case hex digest ("MD5", "SHA-1"). */
    public static String hex(String algorithm, byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 1123 date, as in Expires and Last-Modified headers. */
    public static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }
}
