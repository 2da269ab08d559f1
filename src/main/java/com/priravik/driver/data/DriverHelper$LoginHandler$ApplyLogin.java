package com.priravik.driver.data;

import android.content.SharedPreferences;

import com.priravik.driver.app.AppController;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.LoginInfo;

class DriverHelper$LoginHandler$ApplyLogin
  implements Runnable
{
  final DriverHelper.LoginHandler handler;
  final LoginInfo info;
  final SharedPreferences preferences;
  
  DriverHelper$LoginHandler$ApplyLogin(DriverHelper.LoginHandler handler, LoginInfo info, SharedPreferences preferences)
  {
    this.handler = handler;
    this.info = info;
    this.preferences = preferences;
  }
  
  @Override
  public void run()
  {
    // Type 2 wipes all stored preferences; any other type only resets tracking state. Either reset
    // happens before the login is applied.
    if (this.info.type == 2)
    {
      DriverApplication.clearPreferences(this.preferences);
    }
    else
    {
      TrackingStore.resetState(this.preferences);
    }
    this.handler.helper.applyLogin(this.preferences, this.info, null, null);
    // The controller is held by reference and may already be gone, in which case the order status
    // is not set.
    AppController controller = this.handler.helper.controllerRef.get();
    if (controller != null) {
      controller.setOrderStatus(this.info);
    }
  }
}
