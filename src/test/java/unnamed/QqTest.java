package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's QQ item hands the portal to the host and ends the game. */
public class QqTest {
    @Test
    public void qqOpensThePortalAndExits() throws Exception {
        start();
        toMainMenu();
        settle();
        // Four steps down from the first item reach the QQ item.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // This is checked before FIRE, so the switch away afterwards comes from the press.
        assertTrue(MIDletBridge.getCurrentMIDlet() == GameMIDlet.instance);
        press(FIRE);
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance, 5000));
    }
}
