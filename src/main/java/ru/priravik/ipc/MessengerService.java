/*
 * Runs a Messenger-based service that hands out client ids and routes messages between bound
 * clients and a subclass. Each incoming message is copied and dispatched on its own thread. what
 * -1 registers the sender's replyTo under a fresh random id, what -2 removes the id in arg2, and
 * any other message reaches onMessage only when arg2 is a registered id. Every access to the
 * shared client table holds its lock, and broadcasts drop clients that can no longer be reached.
 */
package ru.priravik.ipc;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import java.util.Random;

public abstract class MessengerService extends Service {

    /**
     * Bound to the looper of the thread that constructs the service; it only starts threads, so
     * that looper is never blocked by message work.
     */
    private static class IncomingHandler extends Handler {

        private final MessengerService service;

        private IncomingHandler(MessengerService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message message) {

            // One thread per message, so onMessage and the hooks may run concurrently and in any
            // order relative to each other.
            new Thread(new MessageRunnable(message)).start();
        }

        private class MessageRunnable implements Runnable {

            /**
             * The looper recycles the original Message once handleMessage returns, so the worker
             * thread must read a copy taken before then.
             */
            private final Message messageCopy = new Message();

            public MessageRunnable(Message message) {
                messageCopy.copyFrom(message);
            }

            @Override
            public void run() {
                service.dispatch(messageCopy);
            }
        }
    }

    protected static boolean sendMessage(Messenger messenger, int what, int arg1, int arg2, Bundle data) {

        return sendMessage(messenger, what, arg1, arg2, data, null);
    }

    /**
     * Returns false for a null messenger or when send throws RemoteException, and true once the
     * message has been handed over.
     */
    protected static boolean sendMessage(Messenger messenger, int what, int arg1, int arg2, Bundle data, Object obj){

        boolean result = false;

        if (messenger != null) {

            try {

                Message message = new Message();
                message.what = what;
                message.arg1 = arg1;
                message.arg2 = arg2;
                message.obj = obj;
                message.setData(data);

                messenger.send(message);
                result = true;

            } catch (RemoteException ignored) {}
        }

        return result;
    }

    private final IncomingHandler handler = new IncomingHandler(this);
    private final Messenger messenger = new Messenger(handler);
    private final SparseArray<Messenger> clients = new SparseArray<Messenger>();
    private final Random random = new Random();
    protected boolean keepAlive;
    private int appVersionCode;

    private void dispatch(Message message){
        if (message.what == -1){

            Message registration = new Message();
            registration.copyFrom(message);

            synchronized (clients) {
                int id;
                do {
                    // Zero is never issued and the loop retries until the id is unused, so each
                    // registered client holds a distinct nonzero id.
                    id = random.nextInt() ^ random.nextInt();
                } while (id == 0 || clients.indexOfKey(id) >= 0);

                registration.arg2 = id;

                // Must be stored before respond runs, because respond looks up its target by arg2;
                // the client gets what -1 back with its own arg1 and the new id in arg2.
                clients.put(id, message.replyTo);

                // respond -1, when id == arg2
                respond(registration);
            }

            // Called outside the lock so a slow hook does not block other threads that use the
            // client table.
            onClientRegistered(registration.arg2);

        } else if (message.what == -2){

            boolean found;

            synchronized (clients) {
                found = clients.indexOfKey(message.arg2) >= 0;
            }

            // The hook runs while the client is still listed, so it can still reply to it; a
            // repeated unregister for the same id finds nothing and is ignored.
            if (found) {
                onClientUnregistered(message.arg2);

                synchronized (clients) {
                    clients.remove(message.arg2);
                }
            }
        } else {

            synchronized (clients) {
                if (clients.indexOfKey(message.arg2) < 0) return;
            }

            onMessage(message);
        }
    }

    protected void respond(Message message) {

        reply(message, message.what, null);
    }

    protected void reply(Message message, int what, Bundle data) {

        reply(message, what, data, null);
    }

    protected void reply(Message message, int what, Bundle data, Object obj) {

        Messenger target;

        synchronized (clients) {
            // An unknown id yields null, and sendMessage then sends nothing.
            target = clients.get(message.arg2);
        }

        sendMessage(target,
                    what,
                    message.arg1,
                    message.arg2,
                    data,
                    obj
        );
    }

    protected void broadcast(int what, Bundle data) {

        broadcast(what, data, -1, 0);
    }

    protected void broadcast(int what, Bundle data, int notTo, int arg1) {

        synchronized (clients) {

            int n = clients.size();

            if (n <= 0) return;

            for (int i = 0; i < n; ++i) {

                int id = clients.keyAt(i);

                if (id == notTo) continue;

                Messenger messenger = clients.valueAt(i);

                // A client is removed when its messenger is null, its binder no longer answers a
                // ping, or the send fails. Each message carries the receiving client's own id in
                // arg2.
                if (messenger == null || !messenger.getBinder().pingBinder() || !sendMessage(messenger, what, arg1, id, data)) {
                    clients.removeAt(i);
                    // the following entries shift down by one
                    --i;
                    // With three clients and a failure at index 1, i drops to 0 and n to 2, so the
                    // loop next visits index 1, which now holds the former third client.
                    --n;
                }
            }
        }
    }

    protected abstract void onMessage(Message message);

    protected void onClientRegistered(int clientId) {

        // hook for subclasses
    }

    protected void onClientUnregistered(int clientId) {

        // hook for subclasses
    }

    @Override
    public IBinder onBind(Intent intent) {

        return messenger.getBinder();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        try {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // If the lookup throws, the version code stays 0.
            appVersionCode = packageInfo.versionCode;
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return keepAlive;
    }
}
