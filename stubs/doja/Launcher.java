/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package doja;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.IApplication;
import java.awt.AWTEvent;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays the phone: reads the ADF, prepares the storage folder (phone/, or -Ddoja.dir), shows the
 * 240x240 screen in a window where a display exists, creates the AppClass and calls start().
 * Usage: java -cp target/classes doja.Launcher src/main/jam/NES.jam
 */
public final class Launcher {
    /** What the program draws on, and what the window shows of it. */
    public static final BufferedImage back = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
    public static final BufferedImage screen = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
    /** Bit n is set while key n is held. */
    public static volatile int keys;
    public static volatile boolean pointerDown;
    public static volatile int pointerX, pointerY;
    public static volatile boolean terminated;
    /** The window's title: the soft key's label once the program has set it. */
    public static volatile String title;
    public static volatile IApplication app;
    public static volatile Canvas current;
    /** The bytes behind each MediaImage. */
    public static final Map<Object, byte[]> media = Collections.synchronizedMap(new WeakHashMap<>());

    private static File dir;
    private static JFrame frame;
    private static JComponent view;
    private static ThreadPoolExecutor events;
    private static boolean standalone;

    public static void main(String[] args) throws Exception {
        if (!GraphicsEnvironment.isHeadless())
            SwingUtilities.invokeAndWait(Launcher::openWindow);
        standalone = true;
        start(args[0]);
    }

    /** Starts the ADF's application on a fresh event thread; returns once start() has run. */
    public static IApplication start(String jam) throws Exception {
        Properties adf = new Properties();
        for (String line : Files.readAllLines(new File(jam).toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (eq > 0) adf.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        dir = new File(System.getProperty("doja.dir", "phone"));
        file("imagestore").mkdirs();
        file("ext0").mkdirs();
        if (!file("scratchpad0").exists()) {
            try (RandomAccessFile f = new RandomAccessFile(file("scratchpad0"), "rw")) {
                f.setLength(Long.parseLong(adf.getProperty("SPsize")));
            }
        }
        keys = 0;
        pointerDown = false;
        terminated = false;
        events = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "event");
            t.setDaemon(true);
            return t;
        });
        setTitle(adf.getProperty("AppName"));
        wait(events.submit(() -> {
            app = (IApplication) Class.forName(adf.getProperty("AppClass")).getDeclaredConstructor().newInstance();
            app.start();
            return null;
        }));
        sync();
        return app;
    }

    public static File file(String name) { return new File(dir, name); }

    /** The phone's window, or null when there is no display. */
    public static JFrame window() { return frame; }

    /** Runs r later on the event thread. */
    public static void post(Runnable r) { events.execute(r); }

    /** Waits until the event thread has done all that was posted, and all that posted in turn. */
    public static void sync() {
        do wait(events.submit(() -> null));
        while (!events.getQueue().isEmpty());
    }

    private static void wait(Future<?> f) {
        try {
            f.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A key goes down (press) or up (release): the held bits, then the event on the event thread. */
    public static void key(int code, boolean down) {
        if (down) keys |= 1 << code;
        else keys &= ~(1 << code);
        post(() -> current.processEvent(down ? 0 : 1, code));
    }

    /** Presses and releases a key, and waits until the program has handled it. */
    public static void press(int code) {
        key(code, true);
        key(code, false);
        sync();
    }

    /** What the program has drawn becomes visible. */
    public static void show() {
        synchronized (screen) {
            screen.getGraphics().drawImage(back, 0, 0, null);
        }
        if (view != null) view.repaint();
    }

    public static void setTitle(String title) {
        Launcher.title = title;
        if (frame != null) SwingUtilities.invokeLater(() -> frame.setTitle(title));
    }

    public static void terminate() {
        terminated = true;
        if (frame != null) frame.dispose();
        if (standalone) System.exit(0);
    }

    /** One line from System.in as it is now, read byte by byte so that no later line is taken; null at its end. */
    public static String readLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            for (int b; (b = System.in.read()) != '\n'; line.write(b))
                if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }

    private static void openWindow() {
        frame = new JFrame();
        view = new JComponent() {
            protected void paintComponent(java.awt.Graphics g) {
                synchronized (screen) {
                    g.drawImage(screen, 0, 0, null);
                }
            }
        };
        view.setPreferredSize(new java.awt.Dimension(240, 240));
        view.setFocusable(true);
        view.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int code = code(e);
                if (code >= 0 && (keys & 1 << code) == 0) key(code, true);
            }

            public void keyReleased(KeyEvent e) {
                int code = code(e);
                if (code >= 0 && (keys & 1 << code) != 0) key(code, false);
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) { pointer(e, SwingUtilities.isLeftMouseButton(e)); }

            public void mouseDragged(MouseEvent e) { pointer(e, pointerDown); }

            public void mouseReleased(MouseEvent e) { pointer(e, false); }
        };
        view.addMouseListener(mouse);
        view.addMouseMotionListener(mouse);
        // A closed dialog hands the keys back to the screen.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == WindowEvent.WINDOW_CLOSED && e.getSource() != frame) {
                frame.toFront();
                view.requestFocus();
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        frame.add(view);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);
        frame.pack();
        frame.setVisible(true);
        view.requestFocusInWindow();
    }

    private static void pointer(MouseEvent e, boolean down) {
        pointerX = e.getX();
        pointerY = e.getY();
        pointerDown = down;
    }

    /** Digits 0-9, * 10, # 11, left 16, up 17, right 18, down 19, Enter 20, F1 21, F2 22. */
    private static int code(KeyEvent e) {
        char c = e.getKeyChar();
        if (c == '*') return 10;
        if (c == '#') return 11;
        if (c >= '0' && c <= '9') return c - '0';
        switch (e.getKeyCode()) {
        case KeyEvent.VK_LEFT: return 16;
        case KeyEvent.VK_UP: return 17;
        case KeyEvent.VK_RIGHT: return 18;
        case KeyEvent.VK_DOWN: return 19;
        case KeyEvent.VK_ENTER: return 20;
        case KeyEvent.VK_F1: return 21;
        case KeyEvent.VK_F2: return 22;
        }
        return -1;
    }
}
