/*
 * Single callback receiving a RequestState; AppController.addListener takes these.
 */
package com.priravik.driver.app;

public interface StateListener {
    void onStateChanged(RequestState state);
}
