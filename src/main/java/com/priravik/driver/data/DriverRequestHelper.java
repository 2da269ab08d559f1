package com.priravik.driver.data;

import android.app.Activity;

import com.priravik.driver.app.ContextProvider;

/**
 * Saves the driver's tariff filter (the chosen tariff names, comma-joined) and shows the answer
 * like MessageHelper.
 */
public class DriverRequestHelper
  extends MessageHelper
{
  public <U extends Activity & ContextProvider> DriverRequestHelper(U activity)
  {
    super(activity);
  }
  
  public void send(String tariffs)
  {
    submit("SetTariffFilter", p("tariffs", tariffs), null, false);
  }
}
