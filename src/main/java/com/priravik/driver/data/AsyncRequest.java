/*
 * Holds the fixed inputs of one request (url, user agent, range, optional payload and JSON flag)
 * for subclasses, which must supply run().
 */
package com.priravik.driver.data;

import com.priravik.driver.app.CacheEntry;

public abstract class AsyncRequest
  implements Runnable
{
  /**
   * The started and completed flags are never set here; subclasses are left to manage them.
   */
  protected boolean completed;
  protected final CacheEntry context;
  protected final byte[] payload;
  protected final boolean isJson;
  protected final String range;
  protected final String userAgent;
  protected boolean started;
  protected final String url;
  
  public AsyncRequest(CacheEntry context, String url, String userAgent, String range, byte[] payload, boolean isJson)
  {
    this.context = context;
    this.url = url;
    this.userAgent = userAgent;
    this.range = range;
    this.payload = payload;
    this.isJson = isJson;
  }
}
