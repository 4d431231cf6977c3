/*
 * Checked exception for configuration failures that logs its message as an error when constructed.
 */
package com.amazon.assetsync.arcus;

import android.util.Log;

import com.amazon.assetsync.log.Tag;

public class ArcusException extends Exception
{

    private static final String TAG = Tag.create(ArcusException.class);

    public ArcusException(String string) {
        super(string);
        Log.e(TAG, string);
    }
}
