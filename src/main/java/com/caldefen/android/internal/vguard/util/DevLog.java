/*
 * Wraps each android.util.Log level with a gate on VGuardFactory.debug, read on every call,
 * instead of the build flag that gates Log. A call logs only when the flag is true and every
 * argument is non-null. Otherwise it returns -1 and writes nothing; on success it returns
 * android.util.Log's own result.
 */
package com.caldefen.android.internal.vguard.util;

import com.caldefen.android.vguard.VGuardFactory;

public class DevLog {
	
	public static final String TAG = "DevLog";
	
	public static int v(String tag, String msg){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null){
				return android.util.Log.v(tag, msg);
			}
		}
		return -1;
	}
	
	/**
	 * The Throwable is required here: passing null drops the message as well, rather than logging
	 * it without a stack trace.
	 */
	public static int v(String tag, String msg, Throwable t){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null && t != null){
				return android.util.Log.v(tag, msg, t);
			}
		}
		return -1;
	}
	
	/**
	 * Each level repeats the pattern of v; only the android.util.Log method it calls changes.
	 */
	public static int d(String tag, String msg){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null){
				return android.util.Log.d(tag, msg);
			}
		}
		return -1;
	}
	
	public static int d(String tag, String msg, Throwable t){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null && t != null){
				return android.util.Log.d(tag, msg, t);
			}
		}
		return -1;
	}

	public static int i(String tag, String msg){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null){
				return android.util.Log.i(tag, msg);
			}
		}
		return -1;
	}
	
	public static int i(String tag, String msg, Throwable t){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null && t != null){
				return android.util.Log.i(tag, msg, t);
			}
		}
		return -1;
	}

	public static int w(String tag, String msg){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null){
				return android.util.Log.w(tag, msg);
			}
		}
		return -1;
	}
	
	public static int w(String tag, String msg, Throwable t){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null && t != null){
				return android.util.Log.w(tag, msg, t);
			}
		}
		return -1;
	}

	/**
	 * The tag-and-Throwable forms carry no message, so only tag and t are checked.
	 */
	public static int w(String tag, Throwable t){
		if(VGuardFactory.debug){
			if(tag != null && t != null){
				return android.util.Log.w(tag, t);
			}
		}
		return -1;
	}
	
	public static int e(String tag, String msg){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null){
				return android.util.Log.e(tag, msg);
			}
		}
		return -1;
	}
	
	public static int e(String tag, String msg, Throwable t){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null && t != null){
				return android.util.Log.e(tag, msg, t);
			}
		}
		return -1;
	}
	
	/**
	 * wtf follows the same rules, calling android.util.Log.wtf, which the platform treats as more
	 * severe than e.
	 */
	public static int wtf(String tag, String msg){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null){
				return android.util.Log.wtf(tag, msg);
			}
		}
		return -1;
	}
	
	public static int wtf(String tag, String msg, Throwable t){
		if(VGuardFactory.debug){
			if(tag != null && msg!= null && t != null){
				return android.util.Log.wtf(tag, msg, t);
			}
		}
		return -1;
	}

	public static int wtf(String tag, Throwable t){
		if(VGuardFactory.debug){
			if(tag != null && t != null){
				return android.util.Log.wtf(tag, t);
			}
		}
		return -1;
	}
}
