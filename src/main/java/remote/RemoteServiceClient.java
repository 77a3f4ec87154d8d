/*
 * Binds with BIND_AUTO_CREATE to a service named by package and class and sends it texts through a
 * Messenger. Texts given before the binding connects wait in pending and are flushed by
 * onServiceConnected. Each outgoing Message names replyTo, a Messenger on the main looper, so the
 * service can answer back.
 */
package remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to a remote app's Messenger service: each text goes out as a Message whose data Bundle
 * carries it under {@link #KEY_MESSAGE}, and texts the service sends back under the same key reach
 * the context's MessageListener on the main thread.
 */
public class RemoteServiceClient {

    public static final String KEY_MESSAGE = "message";
    private static final String TAG = RemoteServiceClient.class.getSimpleName();

    public interface MessageListener {
        void onMessageReceived(String message);
    }

    private final Context context;
    /**
     * Holds the texts queued while service is null, in the order sendMessage received them.
     */
    private final List<String> pending = new ArrayList<>();
    private final Messenger replyTo;
    private Messenger service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            for (String text : pending) {
                // The list is cleared after the loop rather than inside it, because removing
                // entries during a for-each would throw ConcurrentModificationException.
                send(text);
            }
            pending.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Texts sent after this queue again until onServiceConnected runs once more.
            service = null;
        }
    };

    public RemoteServiceClient(Context context, String packageName, String className) {
        this.context = context;
        // A context that is not a MessageListener still gets a client, but its replies are then
        // dropped.
        final MessageListener listener = context instanceof MessageListener ? (MessageListener) context : null;
        replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            String text = message.getData().getString(KEY_MESSAGE);
            if (text != null && listener != null) {
                listener.onMessageReceived(text);
            }
            // Returning true marks the message as handled, including messages that carry no text.
            return true;
        }));
        Intent intent = new Intent().setComponent(new ComponentName(packageName, className));
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // The client stays unbound, and texts passed to sendMessage stay queued.
            Log.w(TAG, "Remote service not found: " + packageName + "/" + className);
        }
    }

    /**
     * Texts sent before the service is bound are queued and go out when it is.
     */
    public void sendMessage(String text) {
        if (service == null) {
            pending.add(text);
        } else {
            send(text);
        }
    }

    private void send(String text) {
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString(KEY_MESSAGE, text);
        message.setData(data);
        message.replyTo = replyTo;
        try {
            service.send(message);
        } catch (RemoteException e) {
            // A failed send is logged, and the text is not queued again.
            Log.e(TAG, "Sending " + text + " failed", e);
        }
    }

    public void disconnect() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // The service is cleared even when not bound, so texts sent afterwards are queued.
        service = null;
    }
}
