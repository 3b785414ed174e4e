/*
 * Thin wrappers over android.util.Log that always log under Const.TAG and fold the caller's tag
 * into the message as "tag:msg".
 */
package com.calveria.originalscanner.common;

import android.util.Log;

public class L {

    public static void e (String tag , String msg){
        Log.e(Const.TAG, tag+":"+msg);
    }

    /**
     * This overload has no tag argument, so the message is logged without a prefix.
     */
    public static void e( String msg ) {
        Log.e(Const.TAG, msg);
    }

    public static void d (String tag , String msg){
        Log.d(Const.TAG, tag+":"+msg);
    }

    public static void i (String tag , String msg){
        Log.i(Const.TAG, tag+":"+msg);
    }

    public static void v (String tag , String msg){
        Log.v(Const.TAG, tag+":"+msg);
    }
}
