/*
 * Stand-in for the system's USB permission dialog, which Robolectric's UsbManager lacks: a shadow
 * of UsbManager whose requestPermission answers at once with the user's choice (granted unless a
 * test says otherwise) by sending the app's own PendingIntent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED as fill-in, as Android does. An immutable PendingIntent gets no extras.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {

    /** What the user answers. */
    public static volatile boolean grant = true;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) {
        boolean granted = grant;
        if (granted) {
            grantPermission(device);
        }
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            intent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
