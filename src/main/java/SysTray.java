/*
 * Puts the frame's icon into the system tray. Its popup menu holds "Open MPK", which, like a
 * double click on the icon, shows the hidden frame again; the frame enables that item only while
 * it is hidden. The frame's balloon messages appear on this icon.
 */
import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SysTray {

    private TrayIcon trayIcon;
    private MenuItem miShow;

    public SysTray(final MultiProcessKiller mpk) {
        miShow = new MenuItem("Open MPK");
        PopupMenu popup = new PopupMenu();
        popup.add(miShow);
        trayIcon = new TrayIcon(mpk.getIconImage(), mpk.getTitle(), popup);
        trayIcon.setImageAutoSize(true);

        ActionListener show = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mpk.setVisible(true);
            }
        };
        miShow.addActionListener(show);
        // A double click on the icon fires the icon's own action event.
        trayIcon.addActionListener(show);

        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException ex) {
            ex.printStackTrace();
        }
    }

    public MenuItem getMiShow() {
        return miShow;
    }

    public void setDisplayMessage(String caption, String text) {
        trayIcon.displayMessage(caption, text, TrayIcon.MessageType.INFO);
    }
}
