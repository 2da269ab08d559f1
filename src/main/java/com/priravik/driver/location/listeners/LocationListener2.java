/*
 * Callback that receives LocationDispatcher's latest location, typed as Object and possibly null.
 */
package com.priravik.driver.location.listeners;

public interface LocationListener2 {

    void onLocationChanged(Object location);
}
