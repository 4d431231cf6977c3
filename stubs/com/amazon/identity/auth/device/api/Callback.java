/*
 * Stand-in for the device sign-in service's callback, which no registry serves: the result comes
 * back as a Bundle.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public interface Callback {
    void onSuccess(Bundle result);

    void onError(Bundle error);
}
