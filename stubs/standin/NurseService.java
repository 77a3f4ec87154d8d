/*
 * Stand-in for the remote nurse service (com.torlelia.remedi_nova /
 * com.brilarix.remedi_mobile.nurse.consultation.parameterReading.RemoteService): a Messenger
 * binder given to Robolectric's bindService. It keeps the texts it receives (Bundle key
 * "message") and can send a command back to the client that wrote last.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NurseService {

    public static final ComponentName COMPONENT = new ComponentName("com.torlelia.remedi_nova",
            "com.brilarix.remedi_mobile.nurse.consultation.parameterReading.RemoteService");

    public final List<String> received = new CopyOnWriteArrayList<>();
    private Messenger client;

    public NurseService() {
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            received.add(message.getData().getString("message"));
            client = message.replyTo;
            return true;
        }));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(COMPONENT, messenger.getBinder());
    }

    /** Sends "save", "discard", "record" or another command to the client. */
    public void say(String command) {
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString("message", command);
        message.setData(data);
        try {
            client.send(message);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
