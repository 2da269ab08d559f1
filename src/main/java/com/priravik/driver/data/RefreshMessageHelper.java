/*
 * Adds one step to MessageHelper: after a loaded result's toast, it asks the controller to
 * refresh.
 */
package com.priravik.driver.data;

import android.app.Activity;

import com.priravik.driver.app.AppController;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.RequestState;

public class RefreshMessageHelper
  extends MessageHelper
{
  public <U extends Activity & ContextProvider> RefreshMessageHelper(U activity)
  {
    super(activity);
  }
  
  public RefreshMessageHelper(AppController controller)
  {
    super(controller);
  }
  
  @Override
  protected void onResult(String message, RequestState state)
  {
    // The toast is shown first, then the refresh. Non-loaded states go only to onError.
    super.onResult(message, state);
    if (state.isLoaded)
    {
      AppController controller = this.controllerRef.get();
      // The reference may yield null, in which case no refresh happens.
      if (controller != null) {
        controller.refresh();
      }
    }
  }
}
