/*
 * Full-screen progress dialog that the user cannot cancel, showing a looping Lottie animation
 * under a title taken from its arguments. createInstance stores the title in the arguments bundle.
 * When the view is created, onViewCreated finds the views and initDialog starts the animation and
 * a 120-second timer that dismisses the dialog if nothing else has. onDestroyView cancels that
 * timer.
 */
package vkey.android.vtap;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.airbnb.lottie.LottieAnimationView;

public class ProgressCustomDialog extends DialogFragment {
    public static final String PROGRESS_CUSTOM_DIALOG_TAG = "PROGRESS_CUSTOM_DIALOG_TAG";
    protected String TAG = ProgressCustomDialog.class.getName();
    /**
     * Milliseconds before the dialog closes itself: 120 seconds, longer than MainActivity's
     * 30-second scan timeout.
     */
    public static final int REQUEST_TIME_OUT = 120000;
    private static final String BUNDLE_TITLE = "BUNDLE_TITLE";

    protected static final String BUNDLE_USER = "BUNDLE_USER";
    protected String mUsername = "";

    private CountDownTimer cTimer;


    TextView mTitleTv;
    LottieAnimationView animationView;

    /**
     * Static, so every createInstance call overwrites it for all instances. initDialog reads each
     * dialog's own BUNDLE_TITLE argument instead.
     */
    public static String progressTitle = "In Progress";

    private void cancelTimer() {
        if (cTimer != null)
            cTimer.cancel();
    }

    /**
     * Arguments are kept when the fragment is recreated, unlike constructor parameters, so the
     * title travels this way.
     */
    private static ProgressCustomDialog createInstance(Bundle args) {
        ProgressCustomDialog dialog = new ProgressCustomDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static ProgressCustomDialog createInstance(String message) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, message);
        progressTitle = message;
        return createInstance(args);
    }

    private void startTimer() {
        cTimer = new CountDownTimer(REQUEST_TIME_OUT, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // When timer is finished, execute your code here
                if (getDialog() != null && getDialog().isShowing()) {
                    getDialog().dismiss();
                }
            }
        };
        // start timer
        cTimer.start();


    }

    /**
     * Returns "" when there are no arguments or the key is absent; a key stored with a null value
     * returns null, which initDialog also handles.
     */
    public String getStringBundle (String key) {
        if (getArguments() != null && getArguments().containsKey(key)) {
            return getArguments().getString(key);
        }
        return "";
    }

    protected void initDialog() {

        startTimer();
        animationView.setImageAssetsFolder("assets/");
        animationView.setAnimation("activity_indicator.json");
        animationView.loop(true);
        animationView.playAnimation();
        String title = getStringBundle(BUNDLE_TITLE);
        // A missing or empty title shows Loading; createInstance("Scanning...") shows Scanning....
        if (title == null || title.length() == 0) {
            mTitleTv.setText("Loading");
        } else {
            mTitleTv.setText(title);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_progress, container, false);

        // requestFeature must be called before the dialog's content is set, which is why the
        // window is configured here in onCreateView.
        if (getDialog() != null && getDialog().getWindow() != null && getActivity() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        getDialog().setCanceledOnTouchOutside(false);
        // With cancelling turned off, neither back presses nor outside touches close the dialog;
        // it closes only from code, such as the timer or dismissLoadingDialog.
        setCancelable(false);
        return root;
    }


    /**
     * Each view starts its own timer in initDialog, so the view's timer ends with it.
     */
    @Override
    public void onDestroyView() {
        cancelTimer();
        super.onDestroyView();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUsername = getStringBundle(BUNDLE_USER);

        mTitleTv = view.findViewById(R.id.tv_progress_title);
        animationView = view.findViewById(R.id.animation_view);
        initDialog();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread and does nothing while detached; mTitleTv must already be set by
     * onViewCreated.
     */
    public void updateTitle(final String pTitle) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTitleTv.setText(pTitle);
                }
            });
        }

    }
}
