/*
 * Checks two supports of voice recording outside the engine: Wav.read, fed WAV files built in
 * memory and written to temp files, and Crash.exitReason, fed exit records through the shadow
 * ActivityManager together with a step recorded by Crash.step.
 */
package com.evnemex.mind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** What recording by voice rests on besides the engine: reading the recording, and telling why the :asr process ended. */
@RunWith(RobolectricTestRunner.class)
public class WavCrashTest {

    private static File wav(int channels, int rate, short... samples) throws IOException {
        // 12-byte RIFF header, 12-byte LIST chunk, 24-byte fmt chunk, 8-byte data header, then 2
        // bytes per sample; one mono sample makes 58 bytes.
        ByteBuffer b = ByteBuffer.allocate(12 + 12 + 24 + 8 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        // A LIST chunk ahead of fmt means the reader must skip unknown chunks rather than expect
        // fmt at byte 12.
        b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * 2 * channels).putShort((short) (2 * channels)).putShort((short) 16);
        b.put("data".getBytes()).putInt(2 * samples.length);
        for (short s : samples) b.putShort(s);
        File f = File.createTempFile("rec", ".wav");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
        return f;
    }

    @Test public void wavFindsTheDataChunkAndRefusesOtherFormats() throws Exception {
        // Samples are divided by 32768: 16384 gives 0.5 and -32768 gives -1, compared with zero
        // tolerance.
        assertArrayEquals(new float[]{0.5f, -1f, 0f}, Wav.read(wav(1, 16000, (short) 16384, (short) -32768, (short) 0), 16000), 0);
        // Two channels, and then an 8000 Hz rate, must each raise an IOException whose message
        // names the problem.
        try { Wav.read(wav(2, 16000, (short) 1, (short) 2), 16000); fail(); }
        catch (IOException e) { assertTrue(e.getMessage().contains("قناة واحدة")); }
        try { Wav.read(wav(1, 8000, (short) 1), 16000); fail(); }
        catch (IOException e) { assertTrue(e.getMessage().contains("8000")); }
    }

    @Test public void crashTellsTheNewestExitOfTheProcessWithTheStepLeft() {
        ActivityManager am = Device.app().getSystemService(ActivityManager.class);
        assertEquals("", Crash.exitReason(Device.app(), ":asr"));
        Crash.step(Device.app(), "تحويل مقطع 0ث");
        // The main-process ANR at time 3 is newest overall but must be ignored, since only exits
        // of the :asr process count.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName("com.evnemex.mind:asr")
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(1).build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName("com.evnemex.mind:asr")
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setDescription("SIGSEGV").setTimestamp(2).build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName("com.evnemex.mind")
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(3).build());
        // The native crash at time 2 beats the low-memory exit at time 1; its description sits in
        // parentheses, followed by the recorded step.
        assertEquals("انهيار في الكود الأصلي (SIGSEGV) — الخطوة المتسجلة: تحويل مقطع 0ث", Crash.exitReason(Device.app(), ":asr"));
        // Clears the recorded step, so the same exit is then described without it.
        Crash.ok(Device.app());
        assertEquals("انهيار في الكود الأصلي (SIGSEGV)", Crash.exitReason(Device.app(), ":asr"));
    }
}
