package com.evnemex.mind;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** يقرأ ملف WAV (PCM 16 بت، قناة واحدة) كعينات من -1 لـ 1. */
public final class Wav {
    private Wav() {}

    public static float[] read(File f, int rate) throws IOException {
        if (f == null || !f.exists()) throw new IOException("ملف الصوت مش موجود");
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) throw new IOException("الملف مش WAV (مفيش RIFF)");
            in.readInt();
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) throw new IOException("الملف مش WAV (مفيش WAVE)");
            boolean fmt = false;
            // Chunks are walked one by one: the header is not assumed to be 44 bytes.
            while (true) {
                in.readFully(id);
                String name = new String(id, "US-ASCII");
                long len = le32(in);
                if ("fmt ".equals(name)) {
                    int format = le16(in), ch = le16(in);
                    long sr = le32(in);
                    le32(in); le16(in);
                    int bits = le16(in);
                    skip(in, len - 16 + (len & 1));
                    if (format != 1) throw new IOException("الصوت مش PCM (نوع " + format + ")");
                    if (ch != 1) throw new IOException("الصوت لازم يبقى قناة واحدة (فيه " + ch + ")");
                    if (bits != 16) throw new IOException("الصوت لازم يبقى 16 بت (فيه " + bits + ")");
                    if (sr != rate) throw new IOException("معدل الصوت " + sr + " والمطلوب " + rate);
                    fmt = true;
                } else if ("data".equals(name)) {
                    if (!fmt) throw new IOException("مفيش وصف للصوت قبل البيانات");
                    byte[] b = new byte[(int) (len & ~1L)];
                    int n = 0, r;
                    while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
                    float[] out = new float[n / 2];
                    for (int i = 0; i < out.length; i++)
                        out[i] = (short) ((b[2 * i] & 0xFF) | (b[2 * i + 1] << 8)) / 32768f;
                    return out;
                } else skip(in, len + (len & 1));
            }
        } catch (java.io.EOFException e) {
            throw new IOException("الملف خلص من غير بيانات صوت");
        }
    }

    private static int le16(DataInputStream in) throws IOException {
        int a = in.readUnsignedByte(), b = in.readUnsignedByte();
        return a | (b << 8);
    }

    private static long le32(DataInputStream in) throws IOException {
        return le16(in) | ((long) le16(in) << 16);
    }

    private static void skip(DataInputStream in, long n) throws IOException {
        while (n > 0) { int s = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE)); if (s <= 0) throw new java.io.EOFException(); n -= s; }
    }
}
