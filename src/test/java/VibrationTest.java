/*
 * Wraps the emulator device in a proxy that records each vibrate duration, then plays until the
 * cannon is hit twice. With the option at its starting value it expects one 500 ms vibration.
 * After the options screen sets vibrateOption to 1, it expects none.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** A hit on the cannon shakes the phone for half a second with the vibration option on, and not with it off. */
public class VibrationTest extends GameTest {
    /**
     * A copy-on-write list, since the proxy handler can add to it from a game thread while the
     * test thread reads it.
     */
    private static final List<Integer> vibrations = new CopyOnWriteArrayList<>();

    @Test
    public void aHitVibratesOnlyWithTheOptionOn() throws Exception {
        startOnTitle(new String[0]);
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                vibrations.add((Integer) args[0]);
            }
            // Every call, vibrate included, is passed on to the real device, so the emulation
            // behaves as before.
            return method.invoke(device, args);
        }));
        playUntilHit();
        assertEquals(List.of(500), vibrations);
        leaveGame();
        openOptions();
        keys(DOWN, 4);
        key(RIGHT);
        assertEquals(1, InvaderScreen.vibrateOption);
        closeOptions();
        vibrations.clear();
        playUntilHit();
        assertEquals(List.of(), vibrations);
    }

    private static void playUntilHit() throws Exception {
        key(FIRE);
        waitFor(() -> MainCanvas.state == 5);
        walkRightTo(38);
        waitFor(() -> InvaderScreen.cannonHit == 1, 90000);
    }
}
