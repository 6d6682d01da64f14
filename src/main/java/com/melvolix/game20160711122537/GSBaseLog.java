/*
 * Writes error messages to the Android log under the tag GSBase.
 */
package com.melvolix.game20160711122537;

import android.util.Log;

public class GSBaseLog
{
    public static void error(String message)
    {
        Log.e("GSBase", message);
    }
}
