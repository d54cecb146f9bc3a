/*
 * Runs the update menu against a loopback HttpServer from Device.serve, which answers /app.apk
 * with 70000 zero bytes. signers() fakes the signatures that the PackageManager reports for the
 * installed app and for the archive at Updates.file. Their comparison decides whether a
 * PackageInstaller session is opened. The download finishes off the main looper, so tests poll
 * with Device.until. Ulog holds the written steps that the log dialog shows and clears.
 */
package com.evnemex.mind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import java.util.Collections;

/** From the menu: update from a link served on this machine, then read and clear the log. */
@RunWith(RobolectricTestRunner.class)
public class UpdateLogTest {
    private HttpServer server;
    private MainActivity a;

    @Before public void start() throws Exception {
        // Only /app.apk answers 200; any other path gets 404 with no body.
        server = Device.serve(Collections.singletonMap("/app.apk", new Object[]{200, new byte[70000]}));
        a = Device.launch();
    }

    /**
     * stop(0) closes at once, and each test gets its own server and port.
     */
    @After public void stop() { server.stop(0); }

    /** the signers that the device reports for the installed app and for the downloaded file */
    private void signers(String installed, String downloaded) {
        PackageManager pm = a.getPackageManager();
        // Edits the installed package's info in place, so the app reads the faked signer when it
        // checks itself.
        shadowOf(pm).getInternalMutablePackageInfo(a.getPackageName()).signingInfo = signedBy(installed);
        PackageInfo apk = new PackageInfo();
        apk.packageName = a.getPackageName();
        apk.signingInfo = signedBy(downloaded);
        // Archive info is keyed by path, so it must be the exact path Updates.file gives to the
        // download.
        shadowOf(pm).setPackageArchiveInfo(Updates.file(a).getAbsolutePath(), apk);
    }

    private static SigningInfo signedBy(String who) {
        SigningInfo s = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(s)).setSignatures(new Signature[]{new Signature(who.getBytes())});
        return s;
    }

    private void update(String url) {
        shadowOf(a).clickMenuItem(MainActivity.M_UPDATE);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Device.dialogView()).setText(url);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling only starts the download; completion is awaited by the caller.
        Device.idle();
    }

    private PackageInstaller installer() { return a.getPackageManager().getPackageInstaller(); }

    @Test public void aDownloadFromAnotherSignerIsNotInstalled() {
        signers("me", "someone else");
        update(Device.base(server) + "/app.apk");
        Device.until(() -> a.status.getText().toString().contains("توقيع مختلف"));
        assertTrue(installer().getAllSessions().isEmpty());
        // Even a refused download is logged with the SHA-256 of the file.
        assertTrue(Ulog.all(a).contains("sha256 " + Updates.sha256(Updates.file(a))));
    }

    @Test public void aDownloadFromTheSameSignerIsInstalled() throws Exception {
        signers("me", "me");
        // Makes canRequestPackageInstalls report true for the app.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        update(Device.base(server) + "/app.apk");
        Device.until(() -> !installer().getAllSessions().isEmpty());
        Device.idle();
        assertEquals("بنثبّت التحديث...", a.status.getText().toString());
        assertEquals(70000, Updates.file(a).length());
        // the system answers through the session's status receiver with its status filled in
        // (Robolectric's own answer on commit carries no status)
        PendingIntent answer = PendingIntent.getBroadcast(a, 9001, new Intent(a, InstallReceiver.class),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        answer.send(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        Device.idle();
        assertTrue(Updates.installAnswered);
        assertTrue(Ulog.all(a).contains("التثبيت نجح"));
        // A successful update remembers its link in the "upd" preferences.
        assertEquals(Device.base(server) + "/app.apk", a.getSharedPreferences("upd", Context.MODE_PRIVATE).getString("url", ""));
    }

    @Test public void aLinkThatAnswers404OffersTheBrowser() {
        String url = Device.base(server) + "/missing.apk";
        update(url);
        Device.until(() -> a.status.getText().toString().contains("404"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("السيرفر رد 404"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test public void theLogShowsWhatWasWrittenAndClears() {
        // An empty link gives a prompt and starts no download.
        update("");
        assertEquals("اكتب لينك التحديث الأول", a.status.getText().toString());
        update(Device.base(server) + "/missing.apk");
        Device.until(() -> a.status.getText().toString().contains("404"));
        shadowOf(a).clickMenuItem(MainActivity.M_LOG);
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(log).getMessage().toString().contains("السيرفر رد 404"));
        log.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Once cleared, the log shows only its empty placeholder.
        assertEquals("(مفيش محاولات لسه)", Ulog.all(a));
    }
}
