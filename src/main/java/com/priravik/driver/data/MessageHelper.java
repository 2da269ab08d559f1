/*
 * Request helper for String results. Once a request has loaded, it shows the reply as a toast; any
 * other state is handed to onError. An empty or whitespace-only reply is replaced by the
 * defaultMessage given at construction, or by the SuccessfullRequest string resource when none was
 * given.
 */
package com.priravik.driver.data;

import android.app.Activity;
import android.text.TextUtils;

import com.priravik.driver.app.AppController;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

public class MessageHelper
  extends DriverHelper<String>
{
  /**
   * This stays null unless a constructor sets it, and an empty value is treated the same as null.
   */
  private String defaultMessage;
  
  public <U extends Activity & ContextProvider> MessageHelper(U activity)
  {
    // The cast passes the activity on through its ContextProvider side.
    super((ContextProvider) activity, String.class);
  }
  
  public <U extends Activity & ContextProvider> MessageHelper(U activity, String defaultMessage)
  {
    super((ContextProvider) activity, String.class);
    this.defaultMessage = defaultMessage;
  }
  
  public MessageHelper(AppController controller)
  {
    super(controller, String.class);
  }
  
  public MessageHelper(AppController controller, String defaultMessage)
  {
    super(controller, String.class);
    this.defaultMessage = defaultMessage;
  }
  
  @Override
  protected void onResult(String message, RequestState state)
  {
    if (state.isLoaded)
    {
      // trim() is reached only for a non-empty message, so a null reply is never dereferenced.
      if (TextUtils.isEmpty(message) || message.trim().length() <= 0)
      {
        if (TextUtils.isEmpty(this.defaultMessage)) {
          message = this.context.getString(R.string.SuccessfullRequest);
        } else {
          message = this.defaultMessage;
        }
      }
      ToastUtils.showToast(this.context, message, false);
      return;
    }
    onError(state);
  }
}
