/*
 * The update check, on Google Play's in-app update library: asks the store for the app's update
 * info and, when an immediate update is available and allowed, starts its full-screen flow over
 * the activity. An immediate update already under way is started again on resume, so it goes on.
 */
package io.mimebex.app;

import android.app.Activity;
import android.content.IntentSender;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

class Updates {

    private static final int FLOW = 4;    // the update flow's request code, beside VOICE, MIC and WHERE

    private final Activity activity;
    private final AppUpdateManager manager;

    Updates(Activity activity) {
        this.activity = activity;
        manager = AppUpdateManagerFactory.create(activity);
    }

    // asked is true when the user asked, and only then is "no update" said out loud

    void check(boolean asked) {
        manager.getAppUpdateInfo()
            .addOnSuccessListener(info -> {
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) start(info);
                else if (asked) none();
            })
            .addOnFailureListener(failed -> { if (asked) none(); });
    }

    // an immediate update left running is brought back over the app

    void resume() {
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) start(info);
        });
    }

    private void start(AppUpdateInfo info) {
        try {
            manager.startUpdateFlowForResult(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), FLOW);
        } catch (IntentSender.SendIntentException failed) {
            none();
        }
    }

    private void none() {
        Toast.makeText(activity, R.string.noupdate, Toast.LENGTH_LONG).show();
    }
}
