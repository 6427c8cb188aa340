/*
 * A result callback that works both in-process and across a Parcel. The constructing side owns a
 * Binder whose onTransact reads an int code and a Bundle and hands them to deliver. A copy rebuilt
 * by CREATOR keeps only that Binder and sends through it. So send calls deliver directly on the
 * original and makes a one-way transaction on a copy. deliver then posts onReceiveResult to the
 * Handler or runs it inline, which keeps the Handler and any subclass override on the original
 * side.
 */
package com.caldefen.android.support.os;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The library's own copy of the support ResultReceiver: a result callback that can be passed in an
 * Intent. A copy read back from a Parcel sends through the Binder of the original, which delivers
 * the result to onReceiveResult on its Handler's thread (or at once without a Handler).
 *
 */
public class ResultReceiver implements Parcelable
{
    /** true on the receiving side, false on a copy read from a Parcel */
    final boolean mLocal;
    /** Handler of the receiving side, null on a copy read from a Parcel */
    final Handler mHandler;
    /** Binder that carries results to the receiving side */
    final IBinder mReceiver;

    /**
     * Constructor
     *
     * @param handler Handler to deliver results on, or null to deliver on the sending thread
     */
    public ResultReceiver(Handler handler)
    {
        mLocal = true;
        mHandler = handler;
        mReceiver = new Binder()
        {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            {
                // Reads in the same order send writes, the int result code first and then the
                // Bundle. Every transaction code is handled alike, so changing the write order on
                // one side without the other garbles every result.
                int resultCode = data.readInt();
                Bundle resultData = data.readBundle(ResultReceiver.class.getClassLoader());
                deliver(resultCode, resultData);
                return true;
            }
        };
    }

    /**
     * Used only by CREATOR: the copy is not local and has no Handler, so its send always goes
     * through the Binder read here.
     */
    ResultReceiver(Parcel in)
    {
        mLocal = false;
        mHandler = null;
        mReceiver = in.readStrongBinder();
    }

    /**
     * To send a result to the receiving side
     *
     * @param resultCode Result code
     * @param resultData Result data, may be null
     */
    public void send(int resultCode, Bundle resultData)
    {
        // On the original side no Parcel is needed, and the result goes straight to deliver, which
        // still honours the Handler.
        if(mLocal)
        {
            deliver(resultCode, resultData);
            return;
        }
        Parcel data = Parcel.obtain();
        try
        {
            data.writeInt(resultCode);
            data.writeBundle(resultData);
            // FLAG_ONEWAY asks transact not to wait for a reply, which is why no reply Parcel is
            // passed.
            mReceiver.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        }
        catch (RemoteException e)
        {
        }
        finally
        {
            // The obtained Parcel is returned to the pool even when transact throws.
            data.recycle();
        }
    }

    /**
     * Called with each result sent; override to receive it
     *
     * @param resultCode Result code
     * @param resultData Result data
     */
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
    }

    private void deliver(final int resultCode, final Bundle resultData)
    {
        // With a Handler, onReceiveResult runs later on that Handler's looper thread, after send
        // has returned. Without one it runs on the thread that called send, or on the Binder
        // thread that received the transaction.
        if(mHandler != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onReceiveResult(resultCode, resultData);
                }
            });
        }
        else
        {
            onReceiveResult(resultCode, resultData);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Only the Binder crosses the Parcel; the Handler and subclass behaviour are not carried,
        // so the rebuilt copy can only forward.
        out.writeStrongBinder(mReceiver);
    }

    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>()
    {
        @Override
        public ResultReceiver createFromParcel(Parcel in)
        {
            return new ResultReceiver(in);
        }

        @Override
        public ResultReceiver[] newArray(int size)
        {
            return new ResultReceiver[size];
        }
    };
}
