/*
 * Interface whose implementers expose two Android Handlers: owner and support.
 */
package com.miletec.carcloud;

import android.os.Handler;

public interface HelperHandlerInterface {
    Handler getOwnerHandler();

    Handler getSupportHandler();
}
