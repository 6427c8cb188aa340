package com.caldefen.android.secure.keyboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGException;

import java.lang.reflect.Method;

/**
 * A customized view that wraps an edit text and provides a mechanism to support
 * the custom VKeySecure keyboard when user clicks on the view. This will be the
 * view that will display sensitive data.
 * 
 */
public class VKSecureEditText extends android.widget.EditText implements KeyboardListener {

    /** The Constant TAG. */
    private static final String TAG = "com.caldefen.android.secure.keyboard.VKSecureEditText";
    
    /** Indicate the flag of whether or not the VKSecureEditText is input method initializing soft keyboard. */
    private boolean isInputMethodInitializing = false;
    
    /** The custom input connection object that will interact with the EditText. */
    private InputConnection mInputConn;

    /** The custom vKey keyboard view instance */
    private VKKeyboardView mVkKeyboardView;

    /** The Android keyboard view instance. */
    private KeyboardView mKbView;

    /** The Android popup window instance that hosts the keyboard view. */
    private PopupWindow mKeyboardPopupWindow;

    /** The display rotation code. */
    private int mRotation;

    /** flag to indicate if the VKSecureEditText is inside a dialog or not. */
    private boolean mInDialog;

    /** flag to indicate if the VK Secure keyboard should be randomized. */
    private boolean mRandomized;
    
    /** Variable to store the Editable text of the VKSecureEditText. */
    private Editable mInputEditable;
    
    /** Variable to store a copy of the Editable text of the VKSecureEditText. */
    private Editable mEditableCopy;
    
    /**
     * Accepted values of Config.globalCopyPaste; any other value gets default text menu handling.
     */
    private static final String COPY_PASTE_DISABLE = "disable";
    private static final String COPY_PASTE_NORMAL = "none";
    private static final String COPY_PASTE_SHARED = "shared";
   
    /** The listener which provide to retrieve the VKSecure keyboard size. */
    private OnVKSecureKeyboardListener mVKSecureKeyboardListener;

    /** The listener which provide to retrieve the VKSecure keyboard size when the EditText isInDialog. */
    private OnVKKeyBoardDialogListener mVKSecureDialogListener;
    
    /**
     * Caps lock state used for every show except the rebuild in onLayout, which keeps the current
     * state.
     */
    private final CapsLockState DEFAULT_STATE = CapsLockState.CAPS_LOCK_STATE_LOWER;
    
    /**
     * Instantiates a new VK secure edit text. This constructor is used when
     * programmatically creating the VKSecureEditText instance.
     * 
     * @param context
     *            the context
     */
    public VKSecureEditText(Context context) {
        super(context);
        // Initialization needs the hosting activity's window and system services, so it is skipped
        // in layout editor preview.
        if (!isInEditMode()) {
            init(null);
        }
    }

    /**
     * Instantiates a new VK secure edit text. This constructor is used when the
     * instance is created through XML layout.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attributes
     */
    public VKSecureEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }  
    }
   
    /**
     * Instantiates a new VK secure edit text. This constructor is used when the
     * instance is created through XML inflation, or when the
     * VKSecureEditTextview has its own style.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attributes
     * @param defStyle
     *            the style to be applied to the view
     */
    public VKSecureEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(attrs);
        } 
    }

    /**
     * convert dp to pixel
     * @param dp
     * @return
     */
    public static int convertDpToPixel(float dp){
    	// 160 dpi is the Android baseline density; example: 220 dp at 480 dpi gives 220 * 3 = 660
    	// pixels. System metrics are used rather than this view's resources.
    	float px = dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    	Log.d(TAG, "convertDpToPixel: "+px);
    	return Math.round(px);
    }
    
    /**
     * Disable the system keyboard for this VKSecureEditText
     */
    private void disableSystemKeyboard() {
    	 try {
             // If the method cannot be found or invoked, the exception is ignored and only the
             // hide request below applies.
             Method method = EditText.class.getMethod(
                     "setShowSoftInputOnFocus", new Class[] { boolean.class });
             method.setAccessible(true);
             method.invoke(this, false);
         } catch (Exception e) {
         }
    	this.setFocusable(true);    	
    	Log.d(TAG, "Trying to hide the system keyboard");
    	InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
    			Context.INPUT_METHOD_SERVICE);
    	if (imm != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			Log.d(TAG, "Trying to hide the system keyboard successful");
		} else {
			Log.d(TAG, "Trying to hide the system keyboard failed");
		}
    }
    
    /**
     * this function should dismiss Secure Keyboard
     */
    private void dismissSecureKeyboard() {
        
        // Translation is reset even when no popup is showing.
        putParentViewUp(0);
        if (mKeyboardPopupWindow != null && mKeyboardPopupWindow.isShowing()) {
        	Log.d(TAG, "showSecureKeyboard dismissSecureKeyboard");
            mKeyboardPopupWindow.dismiss();
            // Cleared so the next show builds a new keyboard view and popup.
            mKeyboardPopupWindow = null;
            // Listeners hear about the dismissal only when a popup was actually showing.
            handleVKKeyboardListener(false);
            handleVKKeyBoardDialog(false);
        }
    }
  
    /**
     * Gets the distance between the bottom of the visible display frame and the
     * bottom of the physical screen.
     * @param rootView The root view of this view.
     * @return margin bottom.
     */
    private int getDialogMarginBottom(View rootView){

    	Rect visibleDisplayRect = getVisibleDisplayRect(rootView);
    	int physicalScreenHeight = getPhysicalScreenHeight();
    	Log.d(TAG, "getDialogMarginBottom bar rotationMode: "+getRotationCode());
    	
    	// Example: physical height 2340 and visible bottom 2214 give 126.
    	int calMarginBottom = physicalScreenHeight - visibleDisplayRect.bottom;
    	Log.d(TAG, "getDialogMarginBottom  raw cal: "+calMarginBottom);
    	
    	return calMarginBottom;
    }
    
    /**
     * Get the hash code representation for this VKSecureEditText instance.
     * 
     * @return the hash code
     */
    private String getHashCode() {
    	return Integer.toHexString(this.hashCode());
    }
    
    /**
     * Gets the navigation bar height.
     *
     * @param rootView the root view
     * @return the navigation bar height
     */
    private int getNavigationBarHeight(View rootView) {
    	Rect visibleDisplayRect = getVisibleDisplayRect(rootView);
    	int physicalScreenWidth = getPhysicalScreenWidth();
    	int physicalScreenHeight = getPhysicalScreenHeight();
    	int currentRotationCode = getRotationCode();
    	int navigationBarHeight = getPhysicalBottomNavigationBar();
    	// Holds the left edge of the visible frame; in the landscape branches it is subtracted
    	// from the top edge.
    	int displayTop = visibleDisplayRect.left;
    	Log.d(TAG, " getNavigationBarHeight physical: "+ navigationBarHeight);
    	
		if (currentRotationCode == Surface.ROTATION_90) {
			Log.d(TAG, "ROTATION_90 getNavigationBarHeight landscape mode");
			// Example: width 1920, visible right 1794, top 0, left 0 gives 126. Zero, or a value
			// larger than the resource height, means no bar on the right side.
			int navigationBarHeightComputeByRect = Math.max(0, physicalScreenWidth - visibleDisplayRect.right - Math.max(0, visibleDisplayRect.top - displayTop));
			Log.d(TAG, "ROTATION_90 getNavigationBarHeight cal:"+navigationBarHeightComputeByRect);
			if (navigationBarHeightComputeByRect == 0 || navigationBarHeightComputeByRect > navigationBarHeight) {
				navigationBarHeight = 0;
			}

		} else if (currentRotationCode == Surface.ROTATION_270) {
			Log.d(TAG, "ROTATION_270 getNavigationBarHeight landscape mode");
			int distance = physicalScreenWidth - visibleDisplayRect.right - Math.max(0, visibleDisplayRect.top - displayTop);
			Log.d(TAG, "ROTATION_270 getNavigationBarHeight landscape mode distance:"+distance);
			
			// A visible frame starting at the left edge with nothing missing on the right means no
			// bar is present.
			if (visibleDisplayRect.left == 0 && distance == 0) {  //some devices don't have navigationBar
				navigationBarHeight = 0;
			} else {
				int navigationBarHeightComputeByRect = Math.max(0, distance);
				Log.d(TAG, "ROTATION_270 getNavigationBarHeight cal:"+navigationBarHeightComputeByRect);
				// The visible frame starting exactly one bar height from the left, with nothing
				// missing on the right, means the bar sits on the left side.
				if (displayTop == navigationBarHeight && navigationBarHeightComputeByRect == 0) {
					navigationBarHeight = displayTop;
				} else if(navigationBarHeightComputeByRect == 0){
					navigationBarHeight = 0;
				}
			}
			
		} else {
			//handle the hide situation
			if (visibleDisplayRect.bottom == physicalScreenHeight) {
				navigationBarHeight = 0;
			}
		}
		
		Log.d(TAG, "getNavigationBarHeight final:"+ navigationBarHeight);
		return navigationBarHeight;

    }
    
    /**
     * Gets the physical bottom navigation bar height.
     *
     * @return the physical bottom navigation bar
     */
    private int getPhysicalBottomNavigationBar(){
    	Resources resources = getContext().getResources();
    	int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
    }
    
    /**
     * Gets the physical screen height.
     *
     * @return the physical screen height
     */
    private int getPhysicalScreenHeight(){
    	int y = getRealScreenSize().y;
    	Log.d(TAG, "showSecureKeyboard getPhysicalScreenHeight y: "+ y);
    	
    	return y;
    }
    
    /**
     * Gets the physical screen width.
     *
     * @return the physical screen width
     */
    private int getPhysicalScreenWidth(){
    	int x = getRealScreenSize().x;
    	Log.d(TAG, "showSecureKeyboard physicalScreenWidth x: "+ x);
    	return x;
    }
    
    /**
     * Get The screen Rotation Code.
     *
     * @return the rotation code
     */
    private int getRotationCode(){
    	WindowManager window = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    	if (window != null) {
    		int rotationCode = window.getDefaultDisplay().getRotation();
    		Log.d(TAG, "getRotationCode Rotation Code: "+ rotationCode);
			return rotationCode;
		} 
    	// Without a window manager this returns 0, the same value as ROTATION_0.
    	return 0;
    }
    
    /**
     * Retrieve the width of the visible display frame.
     * 
     * @return width
     */
    private int getScreenWidth(View rootView) {
    	
    	Rect visibleDisplayRect = getVisibleDisplayRect(rootView);
    	
    	int width = visibleDisplayRect.right - visibleDisplayRect.left;
    	Log.d(TAG, "getScreenWidth width: "+ width);
        return width;
    }

    
    /**
     * Reads the latest clipboard item, decrypts it if a customer key is set, and
     * inserts it at the current selection.
     */
    private void getSelectionInClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence cs = "";
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
			int clipboardCount = clipboard.getPrimaryClip().getItemCount();
			// The last item of the primary clip is used; text that is null becomes empty.
			cs = clipboard.getPrimaryClip().getItemAt(clipboardCount -1).getText();
		}
        if (cs == null) {
        	cs = "";
        }
        
		// Pasted text is expected to be the hex form written by putSelectionInClipboard. cs is
		// replaced only when decryption succeeds; on any exception the raw clipboard text is
		// inserted unchanged.
		try {
			byte[] data = Utility.hexStringToByteArray(cs.toString());
    		if (Config.customerKey != null) {
				cs = new String(SimpleCryptoUtil.newDecrypt(data, Config.customerKey));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		this.addText(cs.toString());
    }

    /**
     * Gets the status bar height.
     *
     * @return the status bar height, or 0 if it is not defined
     */
    private int getStatusBarHeight() {
    	int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    	int statusBarHeight = 0;
    	// An identifier of 0 means the dimension is not defined, so the height stays 0.
    	if (resourceId > 0) {
    		statusBarHeight = getResources().getDimensionPixelSize(resourceId);
    	}
    	Log.d(TAG, "getStatusBarHeight: "+ statusBarHeight);
    	return statusBarHeight;
    }

    /**
     * Gets the usable screen height.
     * 
     * @return the usable screen height
     */
    private int getUsableScreenHeight() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }
    
    /**
     * Gets the visible display rect.
     *
     * @param rootView the root view
     * @return the visible display rect
     */
    private Rect getVisibleDisplayRect(View rootView){
    	Rect visibleDisplayRect = new Rect();
    	rootView.getWindowVisibleDisplayFrame(visibleDisplayRect);
    	
    	Log.d(TAG, "getVisibleDisplayRect top: "+ visibleDisplayRect.top);
    	Log.d(TAG, "getVisibleDisplayRect left: "+ visibleDisplayRect.left);
    	Log.d(TAG, "getVisibleDisplayRect right: "+ visibleDisplayRect.right);
    	Log.d(TAG, "getVisibleDisplayRect bottom: "+ visibleDisplayRect.bottom);
    	return visibleDisplayRect;
    }
    
    /**
     * Get the x axis position the keyboardPopupWindow relative to root view.
     * Needs to take care if the device has hardware navigationBar

     * @param rootView the rootView of this view
     * @return the x axis position
     */
    private int getXPosition(View rootView) {
    	int xPos = 0;
    	
    	Log.d(TAG, "getXPosition mInDialog: "+ mInDialog);
    	int statusBarHeight = getStatusBarHeight();
    	int rotationCode = getRotationCode();
    	
    	Log.d(TAG, "getXPosition statusBareHeight: "+ statusBarHeight);
    	if (!mInDialog) { //none Dialog
    		if(isHaveHardNavigationBar()){
    			
    			if (rotationCode == Surface.ROTATION_90) {
        			int navigationBar = getNavigationBarHeight(rootView);
        			// Shifts left by half the bar, rounded up: a 125 pixel bar gives -63.
        			xPos = -roundUp(navigationBar, 2);
    			} else if (rotationCode == Surface.ROTATION_270) {
    				
    				int left = getVisibleDisplayRect(rootView).left;
    				int navigationBar = getNavigationBarHeight(rootView);
    				int physical = getNavigationBarHeight(rootView);
    				// When the bar sits on the left, the popup is shifted right by half its height
    				// instead of left.
    				if (left == navigationBar) {
						xPos = physical / 2;
					} else {
						xPos = -roundUp(physical, 2);
					}
				}
    		}
    	}    
    	
    	return xPos;
    }
    
    /**
     * Get the y axis position the keyboardPopupWindow relative to root view.
     * Needs to take care if the device has hardware navigationBar
     * @param rootView the rootView of this view
     * @return the y axis position
     */
    private int getYPosition(View rootView) {
    	int yPos = 0;
    	int rotationCode = getRotationCode();
    	// Only portrait lifts the popup above the bottom bar; landscape rotations use 0.
    	if (rotationCode != Surface.ROTATION_90 && rotationCode != Surface.ROTATION_270) {
    		yPos = getNavigationBarHeight(rootView);
		}
    	
		return yPos;
	}
    
    /**
     * handle the custom vKey keyboard dialog.
     * @param isKeyboardVisible
     */
    private void handleVKKeyBoardDialog(Boolean isKeyboardVisible) {
        // The dialog listener is called only when the field is marked as inside a dialog.
        if (mVKSecureDialogListener != null && mKbView != null) {
            if (mInDialog) {
                if (isKeyboardVisible) {
                    int height = mKbView.getKeyboard().getHeight();
                    mVKSecureDialogListener.onVKKeyBoardDialogChanged(true, height);
                } else {
                    mVKSecureDialogListener.onVKKeyBoardDialogChanged(false, 0);
                }
            }

        }
    }

    /**
     * handle the custom vKey keyboard listener.
     * @param isKeyboardVisible
     */
    private void handleVKKeyboardListener(Boolean isKeyboardVisible) {
		if (mVKSecureKeyboardListener != null && mKbView != null) {
			if (isKeyboardVisible) {
				int width = mKbView.getKeyboard().getMinWidth();
				int height = mKbView.getKeyboard().getHeight();
				mVKSecureKeyboardListener.onVKSecureKeyboardChanged(true, width,  height);
			} else {
				mVKSecureKeyboardListener.onVKSecureKeyboardChanged(false, 0, 0);
			}
			
		}
	}
    
    /**
     * Initialize the VKSecureEditText.
     * 
     * @param attrs
     *            the attributes
     */
    private void init(AttributeSet attrs) {
        
        if (attrs != null) {
        	
            // The TypedArray must be recycled after reading; both flags default to false when the
            // attribute is absent.
            TypedArray a = getContext().obtainStyledAttributes(attrs, VKeySecureKeypad.VKSecureEditTextAttrs);
            mInDialog = a.getBoolean(VKeySecureKeypad.VKSecureEditTextInDialogIdx, false);
            mRandomized = a.getBoolean(VKeySecureKeypad.VKSecureEditTextRandomizedIdx, false);
            a.recycle();
    	}
    	setupEditableCopy();
    	// Always disable the system keyboard
    	disableSystemKeyboard();
    	
    	 // The two constants use different bits, so the sum equals their bitwise OR.
    	 setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI+EditorInfo.IME_ACTION_DONE);
    	// Keep the system soft input hidden
    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	// Built once here so mKbView is non-null for listener calls made before the first show;
    	// showSecureKeyboard rebuilds it with the requested caps state.
    	mVkKeyboardView = new VKKeyboardView(this, mRandomized, this, CapsLockState.CAPS_LOCK_STATE_LOWER);
        mKbView = mVkKeyboardView.getKeyboardView();
    }
    
    /**
     * Checks whether the native keyboard appears to be visible while this view has focus.
     * @return true if the visible frame is more than 100 pixels shorter than the usable screen height
     */
    private boolean isNativeKeyboardVisible(){
    	
    	boolean visible = false;
    	View rootView = null;
		if (this.hasFocus()) {
			Activity activity = getActivity();
			if (activity != null) {
				rootView = activity.getWindow().getDecorView();

				Rect r = new Rect();
				// r will be populated with the coordinates of your view that
				// area still visible.
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = getUsableScreenHeight();
				int heightDiff = screenHeight - (r.bottom - r.top);
				// Example: usable height 1920 with a visible frame of 0..1200 gives 720, above the
				// 100 pixel threshold, so the native keyboard is taken as visible.
				if (heightDiff > 100) {
					visible = true;
				}
			}
		}
    	return visible;
    }
    
    /**
     * Put the parent of this view up specified by offset
     * @param offset
     */
    private void putParentViewUp(int offset) {
    	
    	View rootView= getRootView();
    	Log.d(TAG, "showSecureKeyboard putParentViewUp rootView:"+ rootView);
    	// In a dialog the root itself moves; otherwise the root is treated as a ViewGroup and its
    	// first child moves.
    	if (mInDialog) {
    		rootView.setTranslationY(offset);
    		rootView.invalidate();
    	} else {
    		ViewGroup viewGroup = ((ViewGroup)rootView);
    		viewGroup.getChildAt(0).setTranslationY(offset);
    		viewGroup.getChildAt(0).invalidate();
    	}
    	
    }
    
    /**
     * Gets the text selection by user and place it into a clipboard which can later be retrieved by paste operation.
     *
     * @param id the context menu item id, android.R.id.cut or android.R.id.copy
     * @throws VGException the VG exception
     */
    private void putSelectionInClipboard(int id) throws VGException {

        // A selection made backwards has its start after its end; the range runs from the lower.
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        // The selected range is read before a cut deletes it.
        CharSequence cs = getText().subSequence(start, end);
        if (id == android.R.id.cut) {
        	
        	getText().replace(start, end, "");
        } else if (id == android.R.id.copy) {
        	// Copy collapses the selection to its end.
        	setSelection(end);
        }
        
		if (Config.customerKey == null) {
			setPrimaryClip(cs);
		} else {
			// Text is encrypted with the platform default charset and hex encoded so the clipboard
			// holds only hex characters; the paste path reverses both steps with the same default
			// charset.
			byte[] srcData =  SimpleCryptoUtil.newEncrypt(cs.toString().getBytes(), Config.customerKey);
			char[] dataArr = Utility.encodeHex(srcData);
			setPrimaryClip(new String(dataArr));
		}
	}


    /**
     * Returns the quotient of valueA divided by valueB plus the remainder.
     * @param valueA 
     * @param valueB
     * @return the quotient plus the remainder
     */
    private int roundUp(int valueA, int valueB) { 
        // For a divisor of 2 this rounds half up for non-negative values: roundUp(126, 2) = 0 + 63
        // = 63 and roundUp(125, 2) = 1 + 62 = 63.
        return (valueA % valueB) + valueA / valueB;
    }
    
    /**
     * Place the text into the clipboard using the ClipboardManager.
     * 
     * @param inputClipboardText
     *            the text to be placed in the clipboard
     */
    private void setPrimaryClip(CharSequence inputClipboardText ){
    	Log.w(TAG, "setPrimaryClip length: " + inputClipboardText.length());
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("", inputClipboardText);
            clipboard.setPrimaryClip(clip);
            
        }
    }
    
    /**
     * Setup editable objects, default is not editable and default length is 0.
     */
    private void setupEditableCopy() {
    	// Editable text instances
    	Editable.Factory factory = Editable.Factory.getInstance();
    	mEditableCopy = factory.newEditable("");
    	mInputEditable = factory.newEditable("");
    }
    

    /**
     * Shows the popup window which hosts the custom keyboard.
     */
    private void showSecureKeyboard(CapsLockState defaultState) {
    	
    	View rootView= getRootView();
    	// Nothing is shown while the root view is not visible; callers retry from delayed posts
    	// and focus changes.
    	boolean isViewShow = rootView.isShown();
    	Log.d(TAG, "showSecureKeyboard rootView isViewShow: "+ isViewShow);
		if (!isViewShow) {
			return;
		}
        
        // An already showing popup is not repositioned here; onLayout handles that.
        if (mKeyboardPopupWindow != null && mKeyboardPopupWindow.isShowing()) {
        	Log.d(TAG, "showSecureKeyboard the keyboard already show!! Consider to update the position?");
            return;
        }
        
        disableSystemKeyboard();
        
        // A popup is created only once an input connection exists.
        if (mKeyboardPopupWindow == null && mInputConn != null) {
			mVkKeyboardView = new VKKeyboardView(this, mRandomized, this,
					defaultState);
			mKbView = mVkKeyboardView.getKeyboardView();
			mKeyboardPopupWindow = new PopupWindow(mKbView,
					getScreenWidth(rootView),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Clipping is off so the negative x offsets from getXPosition can push the popup past
			// the screen edge.
			mKeyboardPopupWindow.setClippingEnabled(false);
			// popup window should animate from bottom
			mKeyboardPopupWindow
					.setAnimationStyle(android.R.style.Animation_InputMethod);
		} 
        int xPos = getXPosition(rootView);
        int yPos = getYPosition(rootView);
        
        Log.d(TAG, "showSecureKeyboard xPos: "+ xPos);
        Log.d(TAG, "showSecureKeyboard yPos: "+ yPos);
        
        if (mKeyboardPopupWindow != null && !mKeyboardPopupWindow.isShowing()) {
        	
        	Log.d(TAG, "showSecureKeyboard mKeyboardPopupWindow height: "+ mKeyboardPopupWindow.getHeight());
        	Log.d(TAG, "showSecureKeyboard mKeyboardPopupWindow width: "+ mKeyboardPopupWindow.getWidth());
        	
        	// Below Lollipop the popup is anchored at the bottom with no offsets.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				mKeyboardPopupWindow.showAtLocation(rootView,
						android.view.Gravity.BOTTOM, 0, 0);	
			} else {
				Log.d(TAG, "showSecureKeyboard case normal larger than LOLLIPOP height");
				mKeyboardPopupWindow.showAtLocation(
						rootView,
						android.view.Gravity.BOTTOM,
						xPos, yPos);
			}
        }
        handleVKKeyboardListener(true);
        translateParentView();
        updatePositionWhenIndialog();
    }

	
	private void translateParentView() {
		Log.d(TAG, "showSecureKeyboard repair translateParentView: ");
		// Move the parent up if the keyboard covers this view
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "showSecureKeyboard do translateParentView: ");
				if (mKbView == null) {
					return;
				}
				//get the edittext y position here
				int[] onParentEdittextScreenLocation = new int[2];
				VKSecureEditText.this.getLocationOnScreen(onParentEdittextScreenLocation);
				int[] onParentKeypadScreenLocation = new int[2];
				mKbView.getLocationOnScreen(onParentKeypadScreenLocation);
				
				int edittextTop = onParentEdittextScreenLocation[1];
				int keyboardTop = onParentKeypadScreenLocation[1];
				if (keyboardTop == 0) {
					return;
				}
				int edittextHeight = VKSecureEditText.this.getHeight();
				// Example: keyboard top 1500 and field height 120 give 1380; a field top of 1450
				// gives a gap of 70, so the parent moves up 70 and the field's bottom meets the
				// keyboard's top.
				int maxEdittextTop = keyboardTop - edittextHeight;
				int screenGap = edittextTop - maxEdittextTop;
				Log.d(TAG, "showSecureKeyboard do translateParentView diffValue: "+ screenGap);
		    	if (screenGap > 0) {
		    		putParentViewUp(-screenGap);
				}
			}
		}, 250);
	}
    
	private void translatePopUpView(final View rootView) {
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Removed first so the popup update below cannot trigger this listener again; it
				// runs for one layout pass only.
				rootView.removeOnLayoutChangeListener(this);
				if (mKeyboardPopupWindow != null
						&& mKeyboardPopupWindow.isShowing()) {
					int[] originalPos = new int[2];
					getRootView().getLocationOnScreen(originalPos);
					int yPOS = originalPos[1];
					// Assumes a keyboard 220 dp high. Example: usable height 1920, root top 0 and
					// 660 pixels for 220 dp at 480 dpi give 1260.
					int keyboardOffset = getAppUsableScreenSize().y - yPOS - convertDpToPixel(220);
					Log.d(TAG, "showSecureKeyboard translatePopUpView mKeyboardOffset(yPOS): "
							+ keyboardOffset);
					int xPOS = getXPosition(rootView);
					Log.d(TAG,
							"showSecureKeyboard translatePopUpView translatePopUpView xPOS: "
									+ xPOS);
					int screenWidth = getScreenWidth(rootView);
					Log.d(TAG,
							"showSecureKeyboard translatePopUpView screenWidth: "
									+ screenWidth);
					// -1 keeps the current height
					mKeyboardPopupWindow.update(xPOS, keyboardOffset,
							screenWidth, -1);
				}
			}
		});
	}
    
    private void updatePositionWhenIndialog(){
    	if (mInDialog && mKeyboardPopupWindow != null) {
    		Log.d(TAG, "showSecureKeyboard do updatePosition: ");
    		View rootView= getRootView();
    		Log.d(TAG, "showSecureKeyboard rootView: "+ rootView);
    		int[] onScreenLocation = new int[2];
    		rootView.getLocationOnScreen(onScreenLocation);
    		
    		//get the bottom value here
    		Rect visibleDisplayRect = new Rect();
    		rootView.getWindowVisibleDisplayFrame(visibleDisplayRect);
    		int physicalScreenHeight = getPhysicalScreenHeight();
    	
    		int bottomValue = getDialogMarginBottom(rootView);
			int visibleRectTopValue = visibleDisplayRect.top;
			
			int height = rootView.getHeight();
			
    		Log.d(TAG, "showSecureKeyboard updatePosition onScreenLocation[1]: "+ onScreenLocation[1]);
    		Log.d(TAG, "showSecureKeyboard updatePosition onScreenLocation[0]: "+ onScreenLocation[0]);
    		
    		// The dialog's margin below the visible frame minus the gap between the root's bottom
    		// and the physical bottom.
    		int keyboardOffset = bottomValue  - (physicalScreenHeight - (onScreenLocation[1] + height));
    		
    		int screenWidth = getScreenWidth(rootView);
    		
    		int keyboardHeight = mKbView.getKeyboard().getHeight();
    		
    		Log.d(TAG, "showSecureKeyboard updatePosition mKeyboardOffset: "+ keyboardOffset);
    		Log.d(TAG, "showSecureKeyboard updatePosition getScreenWidth(): "+ screenWidth);
    		Log.d(TAG, "showSecureKeyboard updatePosition keyboardHeight: "+ keyboardHeight);
    		
    		int sdkVersion = Build.VERSION.SDK_INT;
            // On API level 24 the offset comes from the usable height and the fixed 220 dp
            // keyboard height instead.
            if (sdkVersion == Build.VERSION_CODES.N) {
            	 keyboardOffset = getAppUsableScreenSize().y - onScreenLocation[1] - convertDpToPixel(220);
            } 
    		
    		int xPOS = getXPosition(rootView);
    		// A root top equal to the visible frame top gives a y offset of 0.
    		int yPOS = visibleRectTopValue == onScreenLocation[1] ? 0 : keyboardOffset;//0 mean keyboard outside the keyboardpopupwindow, and it will show at correct place;
    		Log.d(TAG, "showSecureKeyboard updatePosition xPOS: "+ xPOS);
    		Log.d(TAG, "showSecureKeyboard updatePosition yPOS: "+ yPOS);
    		Log.d(TAG, "showSecureKeyboard updatePosition screenWidth: "+ screenWidth);
    		Log.d(TAG, "showSecureKeyboard updatePosition screenHeight: -1");
    		int currentRotationCode = getRotationCode();
    		Log.d(TAG, "showSecureKeyboard rotation Code:"+ currentRotationCode);
    		// -1 keeps the current height
    		mKeyboardPopupWindow.update(xPOS, yPOS, screenWidth, -1);
    		
    			Log.d(TAG, "showSecureKeyboard mVKSecureDialogListener:"+ mVKSecureDialogListener);
    			if (mVKSecureDialogListener != null) {
    				// nothing more to do in landscape rotations
    				if (currentRotationCode != Surface.ROTATION_90 && currentRotationCode != Surface.ROTATION_270) {
    					handleVKKeyBoardDialog(true);
    				} else {
						return;
					}
    				
    				if (sdkVersion == Build.VERSION_CODES.N ) {
    					Log.d(TAG, "showSecureKeyboard updatePosition case 1 ");
    					translatePopUpView(rootView);
    					
    				} else {
    					Log.d(TAG, "showSecureKeyboard updatePosition case 2 ");
    					// Lifts the popup by the full keyboard height.
    					yPOS = -keyboardHeight;
    					Log.d(TAG, "showSecureKeyboard updatePosition case 2 yPOS: "+ yPOS);
    					mKeyboardPopupWindow.update(xPOS, yPOS, screenWidth, -1);
					}
				} 
		} 
    }
 	    

    /**
     * Inserts text at the caret or replaces the selection, applying the field's input filters to
     * the inserted text, then rewrites the whole field and moves the caret to the end of what was
     * inserted.
     */
    public void addText(String text) {
        // A selection made backwards has its start after its end; the range runs from the lower.
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        Editable inputtedText = getText();
        
        InputFilter[] mInputFilters = inputtedText.getFilters();

        mInputEditable.delete(0, mInputEditable.length());
        // Filters are set before the insert so mInputEditable holds only what the filters accept;
        // its length is used below when the text shrinks.
        mInputEditable.setFilters(mInputFilters);
        mInputEditable.insert(0, text);

        Log.d(TAG, "mInputEditable length: " + mInputEditable.length());
        mEditableCopy.delete(0, mEditableCopy.length());
        mEditableCopy.insert(0, inputtedText.toString());
        // Filters are set after the current text is copied, so existing content is not filtered
        // again; only the insert or replace below goes through them.
        mEditableCopy.setFilters(mInputFilters);

        Log.d(TAG, "mEditableCopy length: " + mEditableCopy.length());

        int oldLength = inputtedText.length();
        Editable afterEditable = null;

        if (start == end) {
            afterEditable = mEditableCopy.insert(start, text);
        } else {
            afterEditable = mEditableCopy.replace(start, end, text);
        }

        int afterLength = afterEditable.length();
        // Example with "abcdef", selection 2..4: inserting "XYZ" gives length 7 > 6, so end = 7 -
        // (6 - 4) = 5; "XY" keeps length 6 and end stays 4; "X" gives length 5, so end = 4 - 2 + 1
        // = 3. Each places the caret right after the new text.
        if (afterLength > oldLength) {
            end = mEditableCopy.length() - (oldLength - end);
            Log.d(TAG, "newLength > oldLength");
        } else if (afterLength == oldLength) {
            Log.d(TAG, "newLength == oldLength");
        } else {
            Log.d(TAG, "newLength < oldLength");
            end = end - (end - start) + mInputEditable.toString().length();
        }

        setText(mEditableCopy.toString());
        setSelection(end);
    }
    
    /**
     * Gets the activity.
     * 
     * @return the activity
     */
    protected Activity getActivity() {
        Context context = getContext();
        // Unwraps the context chain until an Activity is found; returns null when the chain holds
        // none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
    
    /**
     * Gets the screen size usable by the app.
     * @return
     */
    public Point getAppUsableScreenSize() {
        WindowManager windowManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager != null ? windowManager
                .getDefaultDisplay() : null;
        Point size = new Point();
        // Without a display the size stays 0 by 0.
        if (display != null) {
            display.getSize(size);
        }
        return size;
    }
    
    /**
     * Returns the flag that indicates whether or not the VKSecureEditText is inside a dialog.
     * 
     * @return true if VKSecureEditText is inside a dialog, otherwise, false
     */
    public boolean getInDialog() {
        return mInDialog;
    }
    
    /**
     * Returns the flag that indicates whether or not the VKSecureEditText is randomized.
     * 
     * @return randomized, true if VKSecureEditText is randomized, otherwise, false
     */
    public boolean getRandomized() {
        return mRandomized;
    }
    
    /**
     * Gets the real screen size.
     * @return
     */
    public Point getRealScreenSize() {
        WindowManager windowManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager != null ? windowManager
                .getDefaultDisplay() : null;
        Point size = new Point();
        if (display != null) {
            display.getRealSize(size);
        }
        return size;
    }
    
    /**
     * Is have hard navigation bar
     * 
     */
    public boolean isHaveHardNavigationBar() {
        Point usable = getAppUsableScreenSize();
        Point real = getRealScreenSize();
        // A usable width below the real width means a side bar, so the height is not checked.
        if (usable.x < real.x) {
            // landscape mode
            return true;
        }
        boolean haveNavBar = false;
        if (usable.y < real.y) {
            // portrait mode
            haveNavBar = true;
        }
        Log.d(TAG, "isHaveHardNavigationBar: " + haveNavBar);
        return haveNavBar;
    }
    
    
    
    /* (non-Javadoc)
     * @see android.widget.TextView#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Recorded here so onLayout does not treat this same rotation as a new one.
    	mRotation = getRotationCode();
    	handleVKKeyBoardDialog(false);
		if (mKeyboardPopupWindow != null && mKeyboardPopupWindow.isShowing()) {
			dismissSecureKeyboard();
			// Dismiss and re-show after 150 ms so the new popup is sized for the new screen width.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG,
							"showSecureKeyboard onConfigurationChanged delay 150ms");
					showSecureKeyboard(DEFAULT_STATE);

				}
			}, 150);
		}
	}

    /* (non-Javadoc)
     * @see android.widget.TextView#onCreateInputConnection(android.view.inputmethod.EditorInfo)
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        
    	Log.d(TAG, "onCreateInputConnection, " + getHashCode());
        // The flag is set only for the first connection, so the delayed check below shows the
        // keyboard once even when no native keyboard is detected.
        if (mInputConn == null) {
        	isInputMethodInitializing = true;
		}		

        mInputConn = super.onCreateInputConnection(outAttrs);
        
		int inputType = outAttrs.inputType;

		if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
			
			Log.d(TAG, "TYPE_CLASS_TEXT");
			// XOR of a value with itself is always zero, so this drops the text class and every
			// variation, password variations included; after the next line the input method sees
			// only the no-suggestions flag.
			outAttrs.inputType = (inputType ^ inputType);
			outAttrs.inputType = outAttrs.inputType
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
        
        postDelayed(new Runnable() {
                @Override
                public void run() {
                	// The flag is cleared before showing, so later connections show the keyboard
                	// only when the native keyboard appears visible.
                	if (isNativeKeyboardVisible()|| isInputMethodInitializing ) {
                		isInputMethodInitializing = false;
                		Log.d(TAG, "showSecureKeyboard onCreateInputConnection delayed 200ms");
                		showSecureKeyboard(DEFAULT_STATE);						
					}
                }
        }, 200);

        return mInputConn;
    }

    /* (non-Javadoc)
     * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        
        if (focused) {
        	int rotationCode = getRotationCode();
        	handleVKKeyboardListener(true);
			if (rotationCode != Surface.ROTATION_90
					&& rotationCode != Surface.ROTATION_270) {
				// The dialog listener is skipped in landscape rotations.
				handleVKKeyBoardDialog(true);
			}
            Log.d(TAG, "showSecureKeyboard onFocusChanged focused");
            postDelayed(new Runnable() {

                @Override
                public void run() {

                    showSecureKeyboard(DEFAULT_STATE);

                }
            }, 200);

        } else {
            dismissSecureKeyboard();
        }
    }

    /* (non-Javadoc)
     * @see android.widget.TextView#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mKeyboardPopupWindow != null && mKeyboardPopupWindow.isShowing()) {
                    // just dismiss the popup keyboard and
                    // consume the event
                	dismissSecureKeyboard();
                    return true;
                }
            // With no popup showing, BACK falls through to the default handling.
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
        
    /* (non-Javadoc)
	 * @see android.widget.EditText#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.d(TAG, "TN new 6");
		View rootView= getRootView();
		
		int currentRotationCode = getRotationCode();
		boolean isRotate = mRotation != currentRotationCode;
		boolean isShowing = mKeyboardPopupWindow != null && mKeyboardPopupWindow.isShowing();
		// A rotation detected during layout while the popup is showing rebuilds it with the
		// default caps state.
		if (isShowing && isRotate) {
			mRotation = currentRotationCode;
			dismissSecureKeyboard();
			Log.d(TAG, "showSecureKeyboard onLayout");
			showSecureKeyboard(DEFAULT_STATE);
			
		} else if(!isRotate){
			if (mKeyboardPopupWindow != null) {
				int height = mKeyboardPopupWindow.getHeight();
				int xPos;
				int yPos;
				int width;
				
				if(currentRotationCode == Surface.ROTATION_90 || currentRotationCode == Surface.ROTATION_270){
					int navigationBarHeight = getNavigationBarHeight(rootView);
    				Log.d(TAG, "onLayout updateKeyboard navigationBarHeight: "+ navigationBarHeight);
    				// A bar height of 0 rebuilds the popup with the current caps state and skips
    				// the update below.
    				if (navigationBarHeight == 0) {
    					//if the navigation bar hide we auto recheck it by going to the entering part;
    					CapsLockState capsLockState = mVkKeyboardView.getCapsLockState();
						dismissSecureKeyboard();
						showSecureKeyboard(capsLockState);
						return;
					}
    				
					// Plain integer division truncates, unlike roundUp: 125 gives -62.
					xPos = -navigationBarHeight/2;
					yPos = 0;
					width = getScreenWidth(rootView);
				} else {
					xPos = getXPosition(rootView);
					yPos = getYPosition(rootView);
					width = mKeyboardPopupWindow.getWidth(); 
				}
				Log.d(TAG, "onLayout updateKeyboard xPos: "+ xPos);
				Log.d(TAG, "onLayout updateKeyboard yPos: "+ yPos);
				Log.d(TAG, "onLayout updateKeyboard width: "+ width);
				mKeyboardPopupWindow.update(xPos, yPos, width, height);
				translateParentView();
				updatePositionWhenIndialog();
			}
		}
    }
	
	/**
     * A method which acts on behalf of VKeySecure keyboard instance. This will
     * be called through the OnVKeySecureKeyboardListener interface.
     * 
     * @param primaryCode
     *            - the primary code of the event which contains the id of the
     *            special key that was pressed.
     */
    @Override
    public void onSpecialKeyClicked(int primaryCode) {
        // Only primaryCode 10 dismisses the keyboard; all other codes are ignored here.
        if (primaryCode == VKKeyboardView.RETURN_CODE) {
            dismissSecureKeyboard();
        }
    }
	
    /* (non-Javadoc)
     * @see android.widget.TextView#onTextContextMenuItem(int)
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
    	
    	boolean result = false;
    	try {
			// Config.globalCopyPaste is compared from the constant's side, so a null or unknown
			// value falls through to default handling.
			if (COPY_PASTE_NORMAL.equals(Config.globalCopyPaste)) {
				Log.d(TAG, "debugging secureclipboard none");
				result = super.onTextContextMenuItem(id);
			} else if (COPY_PASTE_DISABLE.equals(Config.globalCopyPaste)) {
				Log.d(TAG, "debugging secureclipboard disable");
				// False reports the menu item as not handled.
				result = false;
				Toast.makeText(getContext(), "Cut/Copy/Paste disabled", Toast.LENGTH_LONG).show();
			} else if (COPY_PASTE_SHARED.equals(Config.globalCopyPaste)) {
				Log.d(TAG, "debugging secureclipboard shared");
				String itemText = "";
				switch (id) {
	            case android.R.id.copy:
	            	itemText = "copy";
	            	Log.d(TAG, itemText);
					putSelectionInClipboard(id);
					break;
	            case android.R.id.cut:	
	            	itemText = "cut";
	            	Log.d(TAG, itemText);
					putSelectionInClipboard(id);
					break;
				case android.R.id.paste:
					Log.d(TAG, "paste");
					getSelectionInClipboard();
					break;
				case android.R.id.selectAll:
					Log.d(TAG, "select all");
					setSelection(0, getText().length());
					break;
				default:
					break;
				}
	            
				// In shared mode every id counts as handled, including ids the switch ignores.
				result = true;
			} else {
				result = super.onTextContextMenuItem(id);
			}
			
		
		} catch (VGException e) {
			Log.e(TAG, "debugging secureclipboard disable due to out of memory error");
		}
		
		return result;
    	
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
    	// performClick runs for every motion event, not only taps.
    	performClick();
    	// ACTION_UP also schedules a show, for touches that do not create a new input connection.
    	if (motionEvent.getAction() == MotionEvent.ACTION_UP) { // handle the onCreateInputConnection not be called case
			disableSystemKeyboard();
			Log.d(TAG, "showSecureKeyboard onTouchEvent ACTION_UP");
			postDelayed(new Runnable() {
                @Override
                public void run() {
                	showSecureKeyboard(DEFAULT_STATE);
                }
        }, 200);
		}
    	return super.onTouchEvent(motionEvent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.d(TAG, "showSecureKeyboard onWindowFocusChanged hasWindowFocus: "+ hasWindowFocus);
    	super.onWindowFocusChanged(hasWindowFocus);
        boolean isFocus = isFocused();
        Log.d(TAG, "showSecureKeyboard onWindowFocusChanged isFocused: "+ isFocus);
        // The keyboard is re-shown only when the field is focused and a popup exists; every other
        // case dismisses it.
        if (isFocus && mKeyboardPopupWindow != null) {
        	Log.d(TAG, "showSecureKeyboard onWindowFocusChanged case 1: ");
        	showSecureKeyboard(DEFAULT_STATE);
		}else {
			Log.d(TAG, "showSecureKeyboard onWindowFocusChanged case 2: ");
			dismissSecureKeyboard();
		}
    }
    
    @Override
    public boolean performClick() {
    	return super.performClick();
    }
    
    /**
     * Sets a flag to indicate whether or not the VKSecureEditText is inside a dialog.
     * 
     * @param inDialog
     *            the flag to indicate if VKSecureEditText is in a dialog
     */
    public void setInDialog(boolean inDialog) {
        mInDialog = inDialog;
    }
    
    public void setKeyBoardDialogListener(OnVKKeyBoardDialogListener listener){
    	this.mVKSecureDialogListener = listener;

    }

	public void setKeyBoardListener(OnVKSecureKeyboardListener listener) {
		this.mVKSecureKeyboardListener = listener;

	}
	
    /**
     * Sets a flag for the custom keyboard to be randomized.
     * 
     * @param randomized
     *            the flag to indicate if keyboard should be randomized
     */
    public void setRandomized(boolean randomized) {
        mRandomized = randomized;
    }
    
}
