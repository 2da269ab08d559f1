/*
 * Opens a URLConnection on a separate thread so the caller waits no longer than a given time for
 * it. openWithTimeout starts the worker through joinThread and then takes whatever connection run
 * stored. The field is read and written from two threads, so setConnection and takeConnection
 * synchronize on the fetcher.
 */
package ru.priravik.update;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class ConnectionFetcher implements Runnable
{
   private URLConnection connection;
   private final URL url;
   private final Proxy proxy;

   private ConnectionFetcher(URL url, Proxy proxy)
   {
      this.url = url;
      this.proxy = proxy;
   }

   private synchronized void setConnection(URLConnection connection)
   {
      this.connection = connection;
   }

   /**
    * Clears the field after reading, so a stored connection is handed out only once; the result is
    * null if run had not stored one when the wait ended.
    */
   private synchronized URLConnection takeConnection()
   {
      final URLConnection connection = this.connection;
      this.connection = null;
      return connection;
   }

   public static URLConnection openWithTimeout(URL url, Proxy proxy, int timeout)
   {
      final ConnectionFetcher fetcher = new ConnectionFetcher(url, proxy);
      return joinThread(new Thread(fetcher), timeout) ? fetcher.takeConnection() : null;
   }

   public static boolean joinThread(Thread self, int timeout)
   {
      self.start();
      boolean joined = false;

      try
      {
         // Thread.join(0) also waits without limit, so a timeout of 0 behaves like a negative one.
         if (timeout >= 0)
         {
            self.join(timeout);
         }
         else
         {
            self.join();
         }

         joined = true;
      }
      catch (InterruptedException ignored)
      {
      }
      finally
      {
         try
         {
            self.interrupt();
         }
         catch (Throwable ignored)
         {
         }
      }

      return joined;
   }

   @Override public void run()
   {
      try
      {
         setConnection(url.openConnection(proxy != null ? proxy : Proxy.NO_PROXY));
      }
      catch (Throwable ignored)
      {
      }
   }
}
