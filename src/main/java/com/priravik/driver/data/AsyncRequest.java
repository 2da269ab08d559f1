package com.priravik.driver.data;

import com.priravik.driver.app.CacheEntry;

/**
 * Base for a request that runs as a Runnable. started and completed are not set here and start as
 * false.
 */
public abstract class AsyncRequest
  implements Runnable
{
  protected boolean completed;
  protected final CacheEntry context;
  protected final byte[] data;
  protected final boolean encrypted;
  protected final String hash;
  protected final String server;
  protected boolean started;
  protected final String url;
  
  public AsyncRequest(CacheEntry context, String url, String server, String hash, byte[] data, boolean encrypted)
  {
    this.context = context;
    this.url = url;
    this.server = server;
    this.hash = hash;
    this.data = data;
    this.encrypted = encrypted;
  }
}
