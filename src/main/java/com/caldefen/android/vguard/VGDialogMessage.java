/*
 * Holds a dialog's title, plain-text message, mode and button text, and shows it as a toast-type
 * alert on the context's main thread. show() posts a runnable that builds a new dialog, shows it,
 * and posts itself again every TOAST_WINDOW_TIMEOUT ms. Pressing the button stops this cycle,
 * clears the handler and runnable, and calls the OnCloseListener. Instances sort by mode. Equality
 * compares mode (or the other object's modified mode), title and message.
 */
package com.caldefen.android.vguard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.view.WindowManager;

import com.caldefen.android.internal.vguard.util.Log;

public class VGDialogMessage implements Comparable<VGDialogMessage>, Cloneable {

	// toast window timeout (in millisecond)
	private static final int TOAST_WINDOW_TIMEOUT = 3500;
	private static final String TAG = VGDialogMessage.class.getSimpleName();

	private String mTitle;
	private String mMessage;
	private int mMode;
	/**
	 * Keeps the mode passed to the constructor; setMode changes only mMode.
	 */
	private int mActualMode;
	private String mButtonText;
	private Handler mHandler;
	private Runnable mRunnableCode;
	private OnCloseListener mOnCloseListener;
	private Context mContext;

	/**
	 * Stays -1 until setModifiedMode is called; equals accepts another message whose modified mode
	 * matches this mode.
	 */
	private int mModifiedMode = -1;

	public static interface OnCloseListener {
		public void onDismiss();
	}

	public int getModifiedMode() {
		return mModifiedMode;
	}

	public void setModifiedMode(int modifiedMode) {
		mModifiedMode = modifiedMode;
	}

	public VGDialogMessage(Context context, int mode, String title, String message, String buttonText) {
		mContext = context;
		mMode = mode;
		mActualMode = mode;
		mTitle = title;
		setMessage(message);
		mButtonText = buttonText;

		initialize();
	}

	private void initialize() {
		// Posting to the main looper lets show() be called from any thread while the dialog is
		// still built on the UI thread; the context must be non-null here.
		mHandler = new Handler(mContext.getMainLooper());
		mRunnableCode = new Runnable() {
			@Override
			public void run() {
				if (mContext!=null) {
					final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
					dlgBuilder.setPositiveButton(mButtonText, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
								dialog.dismiss();
							}

							if (mHandler != null) {
								// Cancels the pending re-post, and nulling both fields makes later
								// show() calls do nothing.
								mHandler.removeCallbacks(mRunnableCode);
							}

							mHandler = null;
							mRunnableCode = null;

							if (mOnCloseListener != null) {
								mOnCloseListener.onDismiss();
							}
						}
					});

					final Dialog dialog = dlgBuilder.setTitle(mTitle).setMessage(mMessage).create();
					// The back key cannot dismiss it, so only the button ends the re-post cycle.
					dialog.setCancelable(false);

					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);

					try {
						dialog.show();
					} catch (Exception e) {
						Log.i(TAG, "-- dialog.show(), " + e.getMessage());
					}

					// re-post itself until the button is pressed
					if (mHandler != null) {
						mHandler.postDelayed(mRunnableCode, TOAST_WINDOW_TIMEOUT);
					}
				}
			}
		};
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares mHandler and mRunnableCode, and that runnable reads the
		// original object's fields.
		return super.clone();
	}

	public void close() {
		// Only cancels pending re-posts; a dialog already on screen stays up.
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnableCode);
		}
	}

	@Override
	public int compareTo(VGDialogMessage another) {
		if (another != null) {
			if (mMode < another.getMode()) {
				return -1;
			} else if (mMode > another.getMode()) {
				return 1;
			}
			return 0;
		}

		// A null argument sorts before this object; for example, mode 2 against mode 5 returns -1.
		return 1;
	}

	@Override
	public boolean equals(Object o) {
	    boolean bResult = false;

	    if (o != null && o instanceof VGDialogMessage) {
	        try {
	            VGDialogMessage msg = (VGDialogMessage) o;
	            bResult = (msg.getMode() == mMode || msg.getModifiedMode() == mMode) && msg.getTitle().equals(mTitle) && msg.getMessage().equals(mMessage);
	        }
	        catch(Exception ex) {
				Log.d("VGDialogMessage", ex.getMessage());
			}
	    }

	    return bResult;
	}

	public String getButtonText() {
		return mButtonText;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getMode() {
		return mMode;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public int hashCode() {
		// Mode is left out, so objects that equals matches through different modes still share a
		// hash.
		int result = 1;
		result = 31 * result + ((mMessage == null) ? 0 : mMessage.hashCode());
		result = 31 * result + ((mTitle == null) ? 0 : mTitle.hashCode());

		return result;
	}

	public void setButtonText(String buttonText) {
		mButtonText = buttonText;
	}

	public void setMessage(String message) {
        if (message!=null) {
            // HTML tags and entities become plain text; a null message leaves the previous value,
            // which is null if null was passed to the constructor.
            mMessage = Html.fromHtml(message).toString();
        }
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setOnCloseListener(OnCloseListener onCloseListener) {
		mOnCloseListener = onCloseListener;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void show() {
		if (mHandler != null && mRunnableCode != null) {
			// Removing the callback first keeps repeated show() calls from queuing a second cycle.
			mHandler.removeCallbacks(mRunnableCode);
			mHandler.post(mRunnableCode);
		}
	}

	public int getmActualMode() {
		return mActualMode;
	}

	@Override
	public String toString() {
		return mTitle + " msg:" + mMessage +" mode:" + mMode + " btn:" + mButtonText;
	}
}
