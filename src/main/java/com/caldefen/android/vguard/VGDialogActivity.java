/*
 * Shows a blocking threat dialog, built in code from the title, message, button text and modes
 * passed as intent extras, and reports the outcome over local broadcasts. onCreate reads the
 * extras and starts a five-second auto-quit timer when the actual mode is the quit response. It
 * builds a layout only when both message and button text are non-empty. A click, like the timer,
 * first sends the dialog callback that lets VGDialogManager show its next queued dialog. It may
 * then send a threat-response broadcast with the mode, and either ends the app's activities or
 * just closes this one.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldefen.android.internal.vguard.util.Config;

import java.util.Timer;
import java.util.TimerTask;

public class VGDialogActivity extends Activity implements View.OnClickListener {
    /**
     * Extra keys read in onCreate; VGDialogManager.showVGDialog fills the same keys when it starts
     * this activity.
     */
    public static final String BUTTON_TEXT = "mButtonText";
    /**
     * Local Broadcast action
     */
    public static final String ACTION_CALLBACK_VGDIALOG =
            "action_callback_vgdialog";

    /**
     * Intent extra key
     */
    public static final String TITLE = "title";

    public static final String MODE = "mode";
    /**
     * Only the actual mode decides whether the auto-quit timer runs; mode alone picks what a click
     * does and is the value sent in the threat response.
     */
    public static final String ACTUAL_MODE = "actualMode";
    public static final String MESSAGE = "message";
    private final String TAG = getClass().getSimpleName();
    /**
     * If the extras are missing, these stay empty. A missing key makes getString return null.
     * Either way the layout check in onCreate fails and no content view is set.
     */
    private String title = "";
    private String message = "";
    private String mButtonText = "";
    /**
     * Defaults to 0, the bypass mode, when no extras arrive; onClick has no case for 0 or 4, so a
     * click then only sends the callback broadcast.
     */
    private int mode;
    private int actualMode;

    /**
     * Created only for the actual quit mode, and cancelled on a manual quit or a configuration
     * change.
     */
    private Timer quitTimer;

    /**
     * finishAffinity only covers activities below this one in its task that share its affinity, so
     * this broadcast asks receivers elsewhere to close theirs too.
     */
    private void finishOffActivities(Context ctx) {
        Intent finishIntent = new Intent("vkey.android.vguard.Finish");
        localBroadcast(ctx, finishIntent);
    }

    private void localBroadcast(Context ctx, Intent intent) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ctx);
        manager.sendBroadcast(intent);
    }

    /**
     * Reached both from a click on the main thread and from the timer's own thread.
     */
    private void quit(){
        setResult(RESULT_CANCELED);
        finishAffinity();
        finishOffActivities(this);
    }

    @Override
    public void onClick(View v) {
        // Sent on every click, whatever the mode; false tells the manager's receiver to drop only
        // the front dialog rather than the whole queue.
        Intent intent = new Intent(ACTION_CALLBACK_VGDIALOG);
        intent.putExtra("autoQuit", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


        // The same string serves as both the action and the extra key holding the mode.
        Intent profileThreatResponseIntent = new Intent("vkey.android.vguard.PROFILE_THREAT_RESPONSE");
        profileThreatResponseIntent.putExtra("vkey.android.vguard.PROFILE_THREAT_RESPONSE", this.mode);

        switch(this.mode) {
            case VGDialogManager.RESPONSE_DISABLE_APP:
            case VGDialogManager.RESPONSE_QUIT_APP:
            case VGDialogManager.DENY_APP:
            case VGDialogManager.DIALOG:
                // Skipped when the button reads as the configured next label, ignoring case, or
                // when the text is null. For example, with btnNext "Next" a button reading "NEXT"
                // sends nothing.
                if(this.mButtonText != null && !this.mButtonText.equalsIgnoreCase(Config.btnNext))
                    localBroadcast(this, profileThreatResponseIntent);

                // Cancel first so the pending auto-quit does not run the quit path a second time.
                if(quitTimer != null)
                    quitTimer.cancel();

                Log.i(TAG, "onClick: Manually quitting the App.");
                quit();
                break;
            case VGDialogManager.RESPONSE_ALERT_USER:
                if(this.mButtonText != null && !this.mButtonText.equalsIgnoreCase(Config.btnNext))
                    localBroadcast(this, profileThreatResponseIntent);

                // An alert only closes this dialog and leaves the app running.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with the blocked back key, only the button or the timer can close the dialog.
        setFinishOnTouchOutside(false);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            this.title = bundle.getString(TITLE);
            this.message = bundle.getString(MESSAGE);
            this.mButtonText = bundle.getString(BUTTON_TEXT);
            this.mode = bundle.getInt(MODE);
            this.actualMode = bundle.getInt(ACTUAL_MODE);
        }

        Log.d(TAG, "title: "+this.title);
        Log.d(TAG, "message: "+this.message);
        Log.d(TAG, "mButtonText: "+this.mButtonText);
        Log.d(TAG, "Mode: "+this.mode);

        // We'll just close the app after 5 seconds when we detect an ACTUAL QUIT
        if(this.actualMode == VGDialogManager.RESPONSE_QUIT_APP)
        {
            quitTimer = new Timer("Quit Timer");
            // TimerTask.run executes on the timer's background thread, so it uses the application
            // context for its broadcasts.
            quitTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    Log.i(TAG, "run: Automatically quitting the app after 5 seconds.");
                    Intent intent = new Intent(ACTION_CALLBACK_VGDIALOG);
                    // true makes the manager's receiver clear the whole queue instead of moving on
                    // to the next dialog.
                    intent.putExtra("autoQuit", true);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);


                    Intent profileThreatResponseIntent = new Intent("vkey.android.vguard.PROFILE_THREAT_RESPONSE");
                    profileThreatResponseIntent.putExtra("vkey.android.vguard.PROFILE_THREAT_RESPONSE", mode);
                    // Unlike a click, the timer sends the response whatever the button text says.
                    localBroadcast(getApplicationContext(), profileThreatResponseIntent);
                    quit();
                }

}, 5000);
        }


        if (!TextUtils.isEmpty(this.message) && !TextUtils.isEmpty(this.mButtonText)) {
            LinearLayout layout = new LinearLayout(this);
            LinearLayout.LayoutParams llParameter = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // END gravity on the vertical layout places the button at the end edge, while the
            // START gravity in the text views' params keeps them at the start.
            layout.setGravity(Gravity.END);
            // setPadding and setMargins take pixels, while setTextSize takes scaled pixels.
            layout.setPadding(30, 30, 30, 20);
            layout.setLayoutParams(llParameter);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView textView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.START;


            textView.setLayoutParams(params);
            textView.setText(this.title);
            textView.setTextSize(14);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

            layout.addView(textView);

            TextView msgView = new TextView(this);
            LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            msgParams.gravity = Gravity.START;
            msgView.setLayoutParams(msgParams);
            msgView.setText(this.message);

            layout.addView(msgView);

            Button btn = new Button(this);
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            btnParams.setMargins(10, 50, 20, 10);
            btn.setLayoutParams(btnParams);
            btn.setText(this.mButtonText);
            btn.setTextSize(16);
            btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
            btn.setPadding(20, 20, 20, 20);
            btn.setOnClickListener(this);

            layout.addView(btn);

            setContentView(layout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated activity schedules its own timer, so this one must not quit as well.
        if (quitTimer != null && isChangingConfigurations())
            quitTimer.cancel();
        // Only drops the reference; unless it was cancelled above, the Timer itself keeps running
        // and can still quit the app.
        quitTimer = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Prevent pressing back button
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
