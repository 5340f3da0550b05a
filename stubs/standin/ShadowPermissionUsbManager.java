/*
 * Stand-in for the system's USB permission dialog: a Robolectric UsbManager shadow whose
 * requestPermission grants (or refuses, after ChipStandIn.answerPermission(false)) and fires the
 * app's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, as Android does.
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
public class ShadowPermissionUsbManager extends ShadowUsbManager {

    /**
     * Answers at once with no dialog; Android first asks the user.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        boolean granted = ChipStandIn.grantsPermission();
        if (granted) {
            grantPermission(device);
        }
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
