/*
 * Queues threat dialogs and shows them one at a time once enough status flags have been reported.
 * A process-wide list holds pending messages and a map holds each status key's flag. setStatus
 * records a flag, or for the immediate key skips the map, and showDialogs checks the gates.
 * showDialogList sorts the queue, copies the front message, swaps in the next label when more
 * remain, and starts VGDialogActivity. That activity's callback reaches VGDialogBroadcast, which
 * drops the front entry and shows the next. showApi25CompliantDialogList instead shows messages
 * directly on the main thread, chaining through their close listener.
 */
package com.caldefen.android.vguard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.caldefen.android.internal.vguard.util.AppCompatUtil;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VGDialogManager {
	
	// dialog mode constant
	public static final int RESPONSE_BYPASS = 0;
	/**
	 * The getMode() > 1 checks below group every value above the alert mode together, including
	 * block-network.
	 */
	public static final int RESPONSE_ALERT_USER = 1;
	public static final int RESPONSE_QUIT_APP = 2;
	public static final int RESPONSE_DISABLE_APP = 3;
    public static final int RESPONSE_BLOCK_NETWORK = 4;
	public static final int DENY_APP = 5;
    public static final int DIALOG = 6;

	// dialog tag constant
	public static final String KEY_GF = "geo_fence";
	public static final String KEY_TIME_ZONE = "date_time_time_zone";
	public static final String KEY_EXPIRED = "date_time_expired";
	public static final String KEY_L1L2 = "l1l2_threats";
	public static final String KEY_L3 = "l3_threats";
	/**
	 * Never stored in sStatusMap; setStatus treats a true value for this key as a request to show
	 * right away, past the status gates.
	 */
	public static final String KEY_IMMEDIATE = "immediate";

	/**
	 * Fallback label used when Config.btnNext is null.
	 */
	private static final String NEXT_BTN_DEF_VAl = "Next";

	private static final String TAG = VGDialogManager.class.getSimpleName();
	private AlertDialog.Builder mAlertBuilder;

	/**
	 * In showDialogList this is a clone of the front item, so the mode rewrite there leaves the
	 * queued original untouched.
	 */
	private VGDialogMessage mCurrentMessage;
	private Dialog mDialog;
	/**
	 * Static, so it is shared by every instance. Copy-on-write lets toArray and get see a
	 * consistent snapshot while the receiver removes entries.
	 */
	private static CopyOnWriteArrayList<VGDialogMessage> sDialogList = new CopyOnWriteArrayList<>();
	// dialog key and its status
	private static ConcurrentMap<String, Boolean> sStatusMap = new ConcurrentHashMap<>();
	private String mButtonText;
	/**
	 * Read only by the managed gate in showDialogs.
	 */
	private boolean mGeoFenceStatus;

	private Handler mMainHandler;
	private VGDialogBroadcast vgDialogBroadcast;
	private Runnable mRunnableCode;
	
	private void finishOffActivities(Context ctx) {
		final Intent finishIntent = new Intent("vkey.android.vguard.Finish");
        localBroadcast(ctx, finishIntent);
    }
	
	/**
	 * Created lazily under the class lock; the field it fills is declared at the end of the class.
	 */
	public static synchronized VGDialogManager getInstance() {
		if (sInstance == null) {
			sInstance = new VGDialogManager();
		}

		return sInstance;
	}
	
	private boolean isDrawingOverOtherAppsPermitted(Context context) {
        AppCompatUtil util = new AppCompatUtil();
        return util.isDrawingOverOtherAppsPermitted(context);
    }

    private void localBroadcast(Context ctx, Intent intent){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ctx);
        manager.sendBroadcast(intent);
    }
	
	/**
	 * Picks the window type by API level and overlay permission. API 26+ with permission gets an
	 * application overlay, and 23–25 with permission a system alert. Below 23 the permission is
	 * never checked, so for example API 22 always gets TYPE_TOAST.
	 */
	private void setDialogWindowType(Context context, Dialog dialog) {
		if(context == null || dialog == null) return;
		boolean isPermitted = false;
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if(currentAPIVersion >= Build.VERSION_CODES.M){
        	isPermitted = isDrawingOverOtherAppsPermitted(context);
        }
        
        if(isPermitted){
            if(currentAPIVersion >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }else{
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }else{
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
	}
    
    /**
     * Each run shows the front message. Its close listener removes that message and calls this
     * method again, which builds a fresh Handler and Runnable each time.
     */
    private void showApi25CompliantDialogList(final Context ctx, final CopyOnWriteArrayList<VGDialogMessage> list){
        mMainHandler = new Handler(ctx.getMainLooper());
        mRunnableCode = new Runnable() {
            @Override 
            public void run() {
            	// An empty list ends the chain and resets the showing state.
            	if(list == null || list.size() <= 0){
            		clear();
					mMainHandler.removeCallbacks(mRunnableCode);
            		return;
            	}
            	
            	try{
					// Sorts a snapshot and writes it back by index, which requires Comparable
					// elements. On an exception, clear() runs and the method still goes on with
					// the unsorted front item.
					Object[] objs = list.toArray();
					Arrays.sort(objs);

					for (int i = 0; i < objs.length; i++) {
						list.set(i, (VGDialogMessage) objs[i]);
					}
					
				}catch(Exception e){
					clear();
					Log.d(TAG, "dilaog sorting err:," + e.getMessage());
				}
                
                mCurrentMessage= list.get(0);
                if(mCurrentMessage==null || mCurrentMessage.getMessage()==null){
                    return;
                }
                // With more than one pending, the front item is shown as an alert with the next
                // label. For example, of three quit messages the first two become alerts and only
                // the last keeps its quit mode.
                if(list.size()>1){
                    if(Config.btnNext!=null){
                        mCurrentMessage.setButtonText(Config.btnNext);
                    }else{
                        mCurrentMessage.setButtonText(NEXT_BTN_DEF_VAl);
                    }
                    mCurrentMessage.setModifiedMode(RESPONSE_ALERT_USER);
                }
                
                // A negative modified mode falls back to the original mode.
                int mode = mCurrentMessage.getModifiedMode() >= 0 ? mCurrentMessage.getModifiedMode() : mCurrentMessage.getMode();

                Intent profileThreatResponseIntent = new Intent("vkey.android.vguard.PROFILE_THREAT_RESPONSE");
                profileThreatResponseIntent.putExtra("vkey.android.vguard.PROFILE_THREAT_RESPONSE", mode);

                switch(mode){
                    case RESPONSE_ALERT_USER:
                        if (Config.btnNext != null && mCurrentMessage.getButtonText() != null && !mCurrentMessage.getButtonText().equalsIgnoreCase(Config.btnNext)) {
                            localBroadcast(ctx, profileThreatResponseIntent);
                        }

                        Log.d(TAG, "(" + mCurrentMessage.toString() + ") dismiss for Alert!");
                        break;
                    case RESPONSE_QUIT_APP:
                    case RESPONSE_DISABLE_APP:
                    case DENY_APP:
                    case DIALOG:
                        Log.d(TAG, "(" + mCurrentMessage.toString() + ") Quit, Disable mode!");
                        // Unlike the alert case, btnNext is not null-checked here;
                        // equalsIgnoreCase(null) returns false, so the response is then sent.
                        if (mCurrentMessage.getButtonText() != null && !mCurrentMessage.getButtonText().equalsIgnoreCase(Config.btnNext)) {
                            localBroadcast(ctx, profileThreatResponseIntent);
                        }

                        Log.d(TAG, "(" + mCurrentMessage.toString() + ") dismiss for Quit, Disable!");
                        break;
                }
                
                // The response broadcast above goes out when the dialog is shown, not when it is
                // dismissed.
                mCurrentMessage.show();
                	
                mCurrentMessage.setOnCloseListener(new VGDialogMessage.OnCloseListener() {
                	
                	@Override
                	public void onDismiss() {
                	    int mode = mCurrentMessage.getModifiedMode() >= 0 ? mCurrentMessage.getModifiedMode() : mCurrentMessage.getMode();
                		switch(mode){
                		case VGDialogManager.RESPONSE_QUIT_APP:
                		case VGDialogManager.RESPONSE_DISABLE_APP:
                        case VGDialogManager.DENY_APP:
                        case VGDialogManager.DIALOG:
                    		finishOffActivities(ctx);
                			break;
                		default:
                			break;
                		}
						try{
							list.remove(0);
						}catch(Exception e){
                			Log.e(TAG, "- removing dilog from list: "+e.getMessage());
                		}
                		
                		// Uses the original mode, not the modified one. The recursive call that
                		// follows also clears state once the list is empty.
                		if(mCurrentMessage!=null && mCurrentMessage.getMode()>1 && list.size()==0){
                			list.clear();
                			clear();
						}
                		showApi25CompliantDialogList(ctx, list);
                	}
				});
            } 
        };
        mMainHandler.post(mRunnableCode);
    }
	
	/**
	 * Returns early while the app is in the background, with sIshowing cleared. This lets a later
	 * status update try again.
	 */
	private void showDialogList(final Context ctx, final CopyOnWriteArrayList<VGDialogMessage> list){
		if(list == null || list.size() < 1){
			clear(); return;
		}
		
		// While in the background nothing is shown and sIshowing is reset, so the next status
		// update can try again.
		boolean backgroundcheck = AppInBackgroundFinder.getInstance().wasInBackground();
		Log.d(TAG, "showVGDialog showDialogList background: "+backgroundcheck);
		if(backgroundcheck){
			Log.d(TAG, "showVGDialog showDialogList background: not show alert because of");
			sIshowing = false;
			return;
		}
		
		sortDialogList(list);
		
		// Set before the post so a status update arriving meanwhile does not start a second dialog
		// activity.
		sIshowing = true;
        
        mMainHandler = new Handler(ctx.getMainLooper());
        mAlertBuilder = new AlertDialog.Builder(ctx);
        try{
        	mCurrentMessage= (VGDialogMessage) list.get(0).clone();
		}catch(Exception e){
			mCurrentMessage = null;
			Log.d(TAG, "error in cloning dialog "+e.getMessage());
		}
        
        if(mCurrentMessage==null){
        	return;

        }
        
        final String title = mCurrentMessage.getTitle(); 
        final String message= mCurrentMessage.getMessage(); 
        mButtonText= mCurrentMessage.getButtonText();
        
        if(list.size()>1){
			if(Config.btnNext!=null){
				mButtonText = Config.btnNext;
				
			}else{
				mButtonText = NEXT_BTN_DEF_VAl;
			}
			
        	// Only the clone becomes an alert, so for example a queued quit message shows as
        	// "Next" with mode 1 until it is last.
        	mCurrentMessage.setMode(RESPONSE_ALERT_USER);
        }
        
        mMainHandler.post(new Runnable() {
            @Override 
            public void run() {
            	if(message==null){
            		return;
            	}
            	showVGDialog(ctx, title, message);
            } 
        });
	}
	/**
	 * Volatile because setStatus callers and the broadcast receiver read and write it from
	 * different threads.
	 */
	private static volatile  boolean sIshowing;
	
	/**
	 * The immediate path skips the status gates but still waits while a dialog is showing.
	 */
	private void showDialogs(Context ctx, boolean immediate) {
		if(immediate){
			if(sIshowing==false){
				showDialogList(ctx, sDialogList);
			}
		}else{
			showDialogs(ctx);
		}
	}
	
	/**
	 * Managed apps (managed == 1) need all four flags true plus the geo fence. Otherwise L1L2 and
	 * L3 must both be true and the app must be unmanaged or offline. For example, a managed app
	 * with no network, L1L2 and L3 true but expired false passes the second rule. The null checks
	 * come before each unboxing.
	 */
	private void showDialogs(Context ctx) {
		if(sStatusMap!=null && sStatusMap.size() >0 ){
			if(sStatusMap.get(KEY_L1L2)!=null&&sStatusMap.get(KEY_L1L2)&&
					sStatusMap.get(KEY_L3)!=null&&sStatusMap.get(KEY_L3)&&
					sStatusMap.get(KEY_EXPIRED)!=null && sStatusMap.get(KEY_EXPIRED)&&
			        sStatusMap.get(KEY_TIME_ZONE)!=null && sStatusMap.get(KEY_TIME_ZONE)&&
			        getGeoFenceStatus() && Config.managed==1){
				if(!sIshowing){
					showDialogList(ctx, sDialogList);
				}
			}else if((sStatusMap.get(KEY_L1L2)!=null&&sStatusMap.get(KEY_L1L2))&&
					(sStatusMap.get(KEY_L3)!=null&&sStatusMap.get(KEY_L3)&&
							(Config.managed==0 || !Utility.isNetworkAvailable(Config.appCtx)))){
				if(!sIshowing){
					showDialogList(ctx, sDialogList);
				}
			}
		}
	}
	
	public boolean getGeoFenceStatus() {
		return mGeoFenceStatus;
	}

	public void setDialogMessage(VGDialogMessage message){
		// Duplicates, judged by equals, are not queued twice.
		if (message != null && sDialogList != null && !sDialogList.contains(message)){
			sDialogList.add(message);
		}
	}

	public void setGeoFenceStatus(boolean isFenced) {
		mGeoFenceStatus = isFenced;
	}
	
	/**
	 * A receiver is registered for each shown dialog; VGDialogBroadcast unregisters it once the
	 * callback arrives.
	 */
	private void showVGDialog(Context ctx, String title, String message){
		vgDialogBroadcast = new VGDialogBroadcast();
		LocalBroadcastManager.getInstance(ctx).registerReceiver(vgDialogBroadcast, new IntentFilter(VGDialogActivity.ACTION_CALLBACK_VGDIALOG));

		Intent intent = new Intent(ctx, VGDialogActivity.class);
		// Needed because ctx may not be an Activity, and starting an activity from any other
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putString(VGDialogActivity.TITLE, title);
		bundle.putString(VGDialogActivity.MESSAGE, message);
		bundle.putString(VGDialogActivity.BUTTON_TEXT, mButtonText);
		bundle.putInt(VGDialogActivity.MODE, mCurrentMessage.getMode());
		// MODE carries the copy's possibly rewritten mode; ACTUAL_MODE comes from getmActualMode
		// and is used by the activity only to decide the auto-quit timer.
		bundle.putInt(VGDialogActivity.ACTUAL_MODE, mCurrentMessage.getmActualMode());

		intent.putExtras(bundle);

		ctx.startActivity(intent);
	}
	
	/**
	 * Null slots are not written back. If Arrays.sort throws, the list keeps its previous order.
	 */
	private synchronized void sortDialogList(List<VGDialogMessage> list){
		try{
			Object[] objs = list.toArray();
			Arrays.sort(objs);

			for (int i = 0; i < objs.length; i++) {
				if(objs[i]!=null){
					list.set(i, (VGDialogMessage) objs[i]);
				}
			}
		}catch(Exception e){
			Log.d(TAG, "dilaog sorting err:," + e.getMessage());
		}
	}
	
	/**
	 * A null key reaches put, which ConcurrentHashMap rejects with a NullPointerException.
	 */
	public synchronized void setStatus(Context context, String dialogKey, boolean isShowing){
		if(sStatusMap!=null){
			if (dialogKey != null && dialogKey.equals(KEY_IMMEDIATE)) {
				if(isShowing){
					this.showDialogs(context, true);
				}
			}else{
				sStatusMap.put(dialogKey, isShowing);
				this.showDialogs(context);
			}
		}
	}
	
	/**
	 * Drops every status flag so the gates must be reported again, but leaves sDialogList as it
	 * is.
	 */
	public void clear() {
		if(mCurrentMessage!=null){
            mCurrentMessage.close();
        }
		if(sStatusMap!=null){
			sStatusMap.clear();
		}
		sIshowing = false;
		mCurrentMessage=null;
	}

	/**
	 * An auto-quit callback empties the whole queue; otherwise only the front entry, the one just
	 * shown, is removed before the next is shown.
	 */
	class VGDialogBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
				if (VGDialogActivity.ACTION_CALLBACK_VGDIALOG.equals(action)) {
					Bundle extras;
					try{
						if((extras = intent.getExtras())!=null){
							if(extras.containsKey("autoQuit")){
								boolean isAutoQuit = extras.getBoolean("autoQuit");
								if(isAutoQuit && !sDialogList.isEmpty())
									sDialogList.clear();
							}
						}
						if (sDialogList != null && sDialogList.size() > 0) {
							sDialogList.remove(0);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					if(mCurrentMessage!=null && mCurrentMessage.getMode()>1 && sDialogList.size()==0){
						sDialogList.clear();
					}
					showDialogList(context, sDialogList);
					// showDialogList only posts the next showing, so this unregisters the current
					// receiver before showVGDialog registers its replacement.
					LocalBroadcastManager.getInstance(context).unregisterReceiver(vgDialogBroadcast);
				}
		}
	}

	private static VGDialogManager sInstance = null;
}
