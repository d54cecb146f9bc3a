/*
 * Receives the status broadcast that PackageInstaller sends for an install session. A
 * pending-user-action status relaunches the system's confirmation screen from the intent carried
 * in the extras. Any other status counts as a final answer: it sets Updates.installAnswered, then
 * logs the outcome through Ulog and shows a toast.
 */
package com.evnemex.mind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** يستقبل نتيجة PackageInstaller ويسجّلها في السجل. */
public class InstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // A missing status extra is read as STATUS_FAILURE, so it falls into the failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // النظام طلب تأكيد المستخدم — افتح شاشة التأكيد صراحة.
            Ulog.add(ctx, "النظام طلب تأكيد المستخدم — بفتح شاشة التثبيت");
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // The receiver's context is not an activity, so starting the confirmation screen
                // needs a new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(confirm); }
                catch (Exception e) { Ulog.add(ctx, "مش قادر أفتح شاشة التثبيت: "+e.getMessage()); Toast.makeText(ctx, "مش قادر أفتح شاشة التثبيت", Toast.LENGTH_LONG).show(); }
            } else Ulog.add(ctx, "مفيش Intent للتأكيد من النظام");
        }
        else {
            // نتيجة نهائية (نجاح أو فشل) — علّم إن التثبيت اتجاوب عليه.
            Updates.installAnswered = true;
            // Failure codes are logged and shown with the system message appended only when one is
            // present.
            if (status == PackageInstaller.STATUS_SUCCESS) { Ulog.add(ctx, "التثبيت نجح"); Toast.makeText(ctx, "اتثبتت النسخة الجديدة", Toast.LENGTH_LONG).show(); }
            else { Ulog.add(ctx, "التثبيت فشل — كود "+status+(msg==null?"":" — "+msg)); Toast.makeText(ctx, "التثبيت ما تمّش (كود "+status+")"+(msg!=null?": "+msg:""), Toast.LENGTH_LONG).show(); }
        }
    }
}
