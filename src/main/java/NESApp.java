import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

/**
 * The start class that the ADF names: the phone calls start(), which shows the emulator's canvas.
 */
public final class NESApp extends IApplication {
    public final void start() {
        Display.setCurrent(new NESCanvas());
    }
}
