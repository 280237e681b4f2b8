/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.ui;

import doja.Launcher;
import javax.swing.JOptionPane;

public final class Dialog {
    public static final int DIALOG_ERROR = 2;
    public static final int DIALOG_YESNO = 3;
    public static final int BUTTON_YES = 0x10;

    private final int type;
    private final String title;
    private String text = "";

    public Dialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setText(String text) { this.text = text; }

    /** With a screen a modal dialog; without one, a yes/no dialog reads "y" for yes from System.in. */
    public int show() {
        boolean yesno = type == DIALOG_YESNO;
        if (Launcher.window() != null) {
            if (!yesno) {
                JOptionPane.showMessageDialog(Launcher.window(), text, title, JOptionPane.ERROR_MESSAGE);
                return 0;
            }
            return JOptionPane.showConfirmDialog(Launcher.window(), text, title, JOptionPane.YES_NO_OPTION)
                == JOptionPane.YES_OPTION ? BUTTON_YES : 0;
        }
        System.out.println("[" + title + "] " + text);
        return yesno && "y".equals(Launcher.readLine()) ? BUTTON_YES : 0;
    }
}
