package com.calveria.originalscanner.common;

import android.util.Log;

/**
 * Every message goes out under Const.TAG; the tag passed in becomes a "tag:" prefix on the message
 * text.
 */
public class L {

    public static void e (String TAG , String msg){
        Log.e(Const.TAG, TAG+":"+msg);
    }

    public static void e( String msg ) {
        android.util.Log.e(Const.TAG, msg);
    }

    public static void d (String TAG , String msg){
        Log.d(Const.TAG, TAG+":"+msg);
    }

    public static void i (String TAG , String msg){
        Log.i(Const.TAG, TAG+":"+msg);
    }

    public static void v (String TAG , String msg){
        Log.v(Const.TAG, TAG+":"+msg);
    }
}
