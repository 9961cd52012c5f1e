/*
 * Shows a Windows process list in a checkbox table and kills the checked processes. The
 * constructor reads the list once with `getProcesses` and builds the table in `createTable`. Once
 * the window opens, a Swing `Timer` runs `getProcesses` and then `updateTable` every `refreshRate`
 * milliseconds. Those two methods share three parallel lists (names, PIDs, memory text), which
 * `data` and the table model are rebuilt from. The kill handler runs `taskkill` for each checked
 * PID, rereads the list and reports any PID that is still present. The menu items call the
 * matching buttons through `doClick`, so each action has one implementation.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class MultiProcessKiller extends javax.swing.JFrame {

    /**
     * Holds the `os.name` system property; the table builders and the process counter handle
     * "Windows XP" differently, so it must be set before `getProcesses` first runs.
     */
    private String osName;
    /**
     * Tray menu item fetched from the `SysTray` in `formWindowOpened`; it is null until then and
     * is enabled only while the window is hidden.
     */
    private MenuItem miShow;
    /**
     * The single frame instance, set at the end of the constructor and passed to `SysTray` and
     * used to hide the window.
     */
    private static MultiProcessKiller mpk;
    /**
     * One shared label used as the message body of every error and info dialog, so each use sets
     * its text just before showing it.
     */
    private static JLabel msg = new JLabel();
    /**
     * Periodic refresh timer, created in `formWindowOpened`; the refresh-rate handler stops and
     * restarts it, so it must exist before that handler runs.
     */
    private Timer timer;
    /**
     * Rate in milliseconds before the last change request; it is used as the fallback when the
     * input dialog is cancelled.
     */
    private int refreshRateOld;
    private int refreshRate;
    /**
     * View row selected before a refresh, or -1 when none, so `updateTable` can select it again
     * afterwards.
     */
    private int selected;
    /**
     * PIDs from the previous read, copied at the start of `getProcesses`; `updateTable` compares
     * them with the new PIDs by index to carry check marks over.
     */
    private ArrayList<Integer> procPIDOld = new ArrayList<Integer>();
    /**
     * Image name per process as split from the CSV line, still carrying its leading quote; the
     * index matches `procPID` and `procMem`.
     */
    private ArrayList<String> procName = new ArrayList<String>();
    /**
     * PID per process, parsed from the second CSV field; kept at the same index as the name and
     * memory entries.
     */
    private ArrayList<Integer> procPID = new ArrayList<Integer>();
    /**
     * Memory-usage field per process, still carrying its trailing quote.
     */
    private ArrayList<String> procMem = new ArrayList<String>();
    /**
     * Row indexes whose Kill box was checked when `updateTable` started; filled and used only
     * inside that method.
     */
    private ArrayList<Integer> checkedRows = new ArrayList<Integer>();
    private JTable table;
    private JScrollPane sp;
    /**
     * Row array for the table model: checked flag, name, PID, memory text. Its length is the row
     * count that the kill and refresh loops iterate.
     */
    private Object[][] data;
    private DefaultTableModel model;
    /**
     * Tray helper created when the window opens; it supplies `miShow` and shows balloon messages.
     */
    private SysTray tray;

    /**
     * The order matters here: `osName` must be read before `getProcesses`, and the process lists
     * must be filled before `createTable` reads them. Table creation must come before the scroll
     * pane wraps `table`. The frame can throw `IOException` if the first `tasklist` run cannot be
     * started.
     */
    public MultiProcessKiller(String title) throws IOException {
        super(title);
        initComponents();
        setResizable(false);
        // `pack()` in `initComponents` has already sized `jPanel2`, so its width can be used for
        // the frame width here.
        setSize(jPanel2.getWidth(), 487);
        setLocationRelativeTo(null);
        osName = System.getProperty("os.name");
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("MainIcon.png")));
        // Fills the three parallel lists and sets the process-count label, so the first table has
        // data before the timer starts.
        getProcesses();
        createTable();
        // Replaces the generated content-pane layout with a `BorderLayout` so the table panel can
        // be added at the south edge.
        setLayout(new BorderLayout());
        jPanel2.setLayout(new GridLayout(1, 1));
        jPanel2.setPreferredSize(new Dimension(jPanel2.getWidth(), 350));
        setSize(jPanel2.getWidth(), 487);

        // The table goes inside a scroll pane so the fixed 350-pixel-high panel can show any
        // number of processes.
        sp = new JScrollPane(table);
        jPanel2.add(sp);
        add("South", jPanel2);
        // Default refresh of 1500 ms, shown as "1.5 second(s)" because the label divides by
        // 1000.0.
        refreshRate = 1500;
        refreshRateOld = refreshRate;
        lblCurrentRefresh.setText("Refresh Rate is " + (refreshRate / 1000.0) + " second(s)");
        // The shared dialog label gets its font once here; later uses only change its text.
        msg.setFont(new Font("tahoma", Font.PLAIN, 14));
        setVisible(true);
        // `mpk` is read by `formWindowOpened` and `btnMinimizeActionPerformed`; it is assigned
        // only at this point.
        mpk = this;
    }

    /**
     * Builds the frame on the event thread, so `formWindowOpened` runs only after the constructor
     * has assigned `mpk`.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    new MultiProcessKiller("Multi-Process Killer");
                } catch (IOException ex) {
                    msg.setText("An Error Has Occured");
                    JOptionPane.showMessageDialog(null, msg, "MPK", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the form: one top panel with the refresh, kill and minimize controls, one bottom
        // panel that the constructor later fills with the table, and File/Help menus. Each control
        // forwards to a private handler below.
        jPanel1 = new javax.swing.JPanel();
        btnRefreshRate = new javax.swing.JButton();
        btnKill = new javax.swing.JButton();
        lblCurrentRefresh = new javax.swing.JLabel();
        lblNumOfProcesses = new javax.swing.JLabel();
        btnMinimize = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        miRefresh = new javax.swing.JMenuItem();
        miKill = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        miMinimize = new javax.swing.JMenuItem();
        miExit = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();
        miDoc = new javax.swing.JMenuItem();
        miAbout = new javax.swing.JMenuItem();

        // Closing the window ends the JVM, so the timer and tray do not keep the program running
        // after a close.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setPreferredSize(new java.awt.Dimension(481, 349));
        // The mouse-enter/exit and closing/iconified handlers are wired here but have empty
        // bodies; only the opened and activated handlers do work.
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                formMouseEntered(evt);
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent evt) {
                formMouseExited(evt);
            }
        });
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }

            @Override
            public void windowActivated(java.awt.event.WindowEvent evt) {
                formWindowActivated(evt);
            }

            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }

            @Override
            public void windowIconified(java.awt.event.WindowEvent evt) {
                formWindowIconified(evt);
            }
        });

        btnRefreshRate.setFont(new java.awt.Font("Tahoma", 0, 12));
        btnRefreshRate.setText("Change Refresh Rate");
        btnRefreshRate.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRefreshRateActionPerformed(evt);
            }
        });

        btnKill.setFont(new java.awt.Font("Tahoma", 0, 12));
        btnKill.setText("Kill Selected Processes");
        btnKill.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnKillActionPerformed(evt);
            }
        });

        lblCurrentRefresh.setFont(new java.awt.Font("Tahoma", 0, 12));
        lblCurrentRefresh.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        lblNumOfProcesses.setFont(new java.awt.Font("Tahoma", 0, 12));
        lblNumOfProcesses.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder text; `getProcesses` replaces it with the process count before the window is
        // shown.
        lblNumOfProcesses.setText("jLabel1");

        btnMinimize.setFont(new java.awt.Font("Tahoma", 0, 12));
        btnMinimize.setText("Minimize To Tray");
        btnMinimize.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMinimizeActionPerformed(evt);
            }
        });

        // The generated `GroupLayout` puts the refresh label and button on the left and the kill
        // button and count label on the right. The minimize button sits centred underneath.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        jPanel1Layout.createSequentialGroup()
                                .addGap(43, 43, 43)
                                .addGroup(
                                        jPanel1Layout
                                                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addGroup(
                                                        jPanel1Layout
                                                                .createSequentialGroup()
                                                                .addGroup(
                                                                        jPanel1Layout
                                                                                .createParallelGroup(
                                                                                        javax.swing.GroupLayout.Alignment.LEADING)
                                                                                .addComponent(
                                                                                        lblCurrentRefresh,
                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                        171,
                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addGroup(
                                                                                        jPanel1Layout
                                                                                                .createSequentialGroup()
                                                                                                .addGap(11, 11, 11)
                                                                                                .addComponent(
                                                                                                        btnRefreshRate)))
                                                                .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                        Short.MAX_VALUE)
                                                                .addGroup(
                                                                        jPanel1Layout
                                                                                .createParallelGroup(
                                                                                        javax.swing.GroupLayout.Alignment.LEADING)
                                                                                .addComponent(btnKill)
                                                                                .addGroup(
                                                                                        jPanel1Layout
                                                                                                .createSequentialGroup()
                                                                                                .addGap(8, 8, 8)
                                                                                                .addComponent(
                                                                                                        lblNumOfProcesses,
                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                        139,
                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE))))
                                                .addGroup(
                                                        jPanel1Layout
                                                                .createSequentialGroup()
                                                                .addGap(108, 108, 108)
                                                                .addComponent(btnMinimize,
                                                                        javax.swing.GroupLayout.PREFERRED_SIZE, 147,
                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                                                        123, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                .addGap(60, 60, 60)));
        jPanel1Layout
                .setVerticalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                        jPanel1Layout
                                .createSequentialGroup()
                                .addGroup(
                                        jPanel1Layout
                                                .createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                .addComponent(lblNumOfProcesses)
                                                .addComponent(lblCurrentRefresh,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE, 14,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(btnKill).addComponent(btnRefreshRate))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 11, Short.MAX_VALUE)
                                .addComponent(btnMinimize)));

        // The bottom panel starts out with an empty layout of at least 222 px height; the
        // constructor swaps it for a one-cell `GridLayout` holding the table.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 0, Short.MAX_VALUE));
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 222, Short.MAX_VALUE));

        // The File menu items repeat the buttons: each handler below just clicks the matching
        // button.
        jMenu1.setText("File");

        miRefresh.setText("Change Refresh Rate");
        miRefresh.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                miRefreshActionPerformed(evt);
            }
        });
        jMenu1.add(miRefresh);

        miKill.setText("Kill Selected");
        miKill.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                miKillActionPerformed(evt);
            }
        });
        jMenu1.add(miKill);
        jMenu1.add(jSeparator1);

        miMinimize.setText("Minimize To Tray");
        miMinimize.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                miMinimizeActionPerformed(evt);
            }
        });
        jMenu1.add(miMinimize);

        miExit.setText("Exit");
        miExit.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                miExitActionPerformed(evt);
            }
        });
        jMenu1.add(miExit);

        jMenuBar1.add(jMenu1);

        jMenu2.setText("Help");

        miDoc.setText("Documentation");
        miDoc.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                miDocActionPerformed(evt);
            }
        });
        jMenu2.add(miDoc);

        miAbout.setText("About");
        miAbout.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                miAboutActionPerformed(evt);
            }
        });
        jMenu2.add(miAbout);

        jMenuBar1.add(jMenu2);

        setJMenuBar(jMenuBar1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE)
                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE));
        layout.setVerticalGroup(layout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup().addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(33, Short.MAX_VALUE)));

        // `pack()` gives the panels real sizes, which the constructor reads through
        // `jPanel2.getWidth()` right after this method returns.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Reads a new rate in seconds, converts it to milliseconds and restarts the timer with it.
     * Values under 500 ms are refused. For example, "2" becomes 2000 ms and the label reads
     * "Refresh Rate is 2.0 second(s)", while "0.3" becomes 300 and shows the minimum-rate error.
     */
    private void btnRefreshRateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRefreshRateActionPerformed
        double newRate = 0.0;
        // Runs only for events from the refresh button itself; the menu item reaches this through
        // `doClick`, which also fires with the button as source.
        if (btnRefreshRate == evt.getSource()) {
            refreshRateOld = refreshRate;
            try {
                String input = JOptionPane.showInputDialog(null, "Please enter new refresh rate (in seconds)",
                        "MPK", JOptionPane.INFORMATION_MESSAGE);
                // A null result means the dialog was cancelled, and the old rate is kept; it is at
                // least 500, so the timer is simply restarted with the same value.
                if (input != null) {
                    newRate = Double.parseDouble(input);
                    newRate *= 1000;
                } else
                    newRate = refreshRateOld;
            } catch (NumberFormatException e) {
                refreshRateOld = refreshRate;
                newRate = refreshRateOld;
                msg.setText("Your input is invalid");
                JOptionPane.showMessageDialog(null, msg, "MPK", JOptionPane.ERROR_MESSAGE);
            }

            if (newRate >= 500) {
                refreshRate = (int) newRate;
                lblCurrentRefresh.setText("Refresh Rate is " + (refreshRate / 1000.0) + " second(s)");
                // Stopping first and setting both the initial delay and the repeat delay make the
                // new rate apply to the very next tick rather than after one old-length wait.
                timer.stop();
                timer.setInitialDelay(refreshRate);
                timer.setDelay(refreshRate);
                timer.start();
            } else {
                refreshRateOld = refreshRate;
                msg.setText("The minimum refresh rate is 0.5");
                JOptionPane.showMessageDialog(null, msg, "MPK", JOptionPane.ERROR_MESSAGE);
            }
        }
    }// GEN-LAST:event_btnRefreshRateActionPerformed

    /**
     * Runs once, when the window is first shown: it builds the tray, disables its show item
     * because the window is visible, and starts the periodic refresh.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowOpened
        // `mpk` is handed over so the tray can act on this frame.
        tray = new SysTray(mpk);
        miShow = tray.getMiShow();
        tray.setDisplayMessage("Welcome", "Welcome to Multi-Process Killer");
        miShow.setEnabled(false);

// this runs periodically every refreshRate ms
        Action updateTableAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                try {
                    getProcesses();
                } catch (IOException ex) {
                    msg.setText("An Error Has Occured");
                    JOptionPane.showMessageDialog(null, msg, "MPK", JOptionPane.ERROR_MESSAGE);
                }
                updateTable();
            }
        };

        // `restart` starts the timer; the first tick comes after `refreshRate` ms, because a Swing
        // `Timer`'s initial delay defaults to its delay.
        timer = new Timer(refreshRate, updateTableAction);
        timer.restart();
    }// GEN-LAST:event_formWindowOpened

    /**
     * Collects the checked rows, asks for confirmation, runs `taskkill /f` once per PID, then
     * rereads the process list. Every requested PID that still appears is listed in an error
     * dialog. If the user says no, all check marks are cleared instead.
     */
    private void btnKillActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_btnKillActionPerformed
        if (btnKill == evt.getSource()) {
            String names = "";
            ArrayList<Integer> toKill = new ArrayList<Integer>();

            // Rows are read through `table.getValueAt`, i.e. in view (sorted) order; the name and
            // PID come from the same view row, so they stay paired.
            for (int k = 0; k < data.length; k++) {
                if ((Boolean) table.getValueAt(k, 0)) {

                    // Column 2 holds the PID as an `Integer`, which is what the `taskkill` command
                    // line needs.
                    toKill.add((Integer) table.getValueAt(k, 2));
                    // Names build an HTML list: the first entry opens the `<html>` tag and each
                    // later one is added after a line break, e.g. "<html> - a.exe<br> - b.exe".
                    if (names.equals(""))
                        names = "<html> - " + table.getValueAt(k, 1);
                    else
                        names = names + "<br> - " + table.getValueAt(k, 1);
                }
            }

            // An empty name string means no box was checked; only a notice is shown.
            if (names.equals(""))
            {
                msg.setText("No Processes Are Currently Selected");
                JOptionPane.showMessageDialog(null, msg, "MPK",
                            JOptionPane.INFORMATION_MESSAGE);


            }
            else if (!names.equals("")) {

                // The HTML is closed here so the name list can be embedded in the larger
                // confirmation label below.
                names = names + "</html>";
                JLabel msgLabel = new JLabel();
                msgLabel.setFont(new Font("tahoma", Font.PLAIN, 14));
                msgLabel.setText("<html>Are you sure you want to kill: <br/>" + names + "?</html><br/>");

                JLabel warningMSG = new JLabel(
                        "<html>Note: Closing processes can result in losing<br/>unsaved data, and if a system process is killed it can<br/>cause the system to be unstable. Would you like to continue?<br/><br/></html>");
                warningMSG.setForeground(Color.red);

                JPanel msgs = new JPanel(new BorderLayout());
                msgs.add(msgLabel, BorderLayout.NORTH);
                msgs.add(new JLabel("<html><br/><br/></html>"), BorderLayout.CENTER);
                msgs.add(warningMSG, BorderLayout.SOUTH);

                // The confirmation panel stacks the question with the names, a spacer and the red
                // warning.
                int option = JOptionPane.showConfirmDialog(null, msgs, "MPK", JOptionPane.YES_NO_OPTION);

                if (option == JOptionPane.YES_OPTION) // yes button
                {
                    Runtime run = Runtime.getRuntime();
                    Process proc = null;

                    // Each PID gets its own `taskkill` process; a failure to launch one shows an
                    // error and the loop goes on with the next PID. Each launched process is waited
                    // for and its streams closed before the next PID.
                    for (int i = 0; i < toKill.size(); i++) {
                        try {
                            String windir = System.getenv("WINDIR");
                            // The full path is built from the `WINDIR` environment variable, e.g.
                            // WINDIR\System32\taskkill.exe /f /PID 1234.
                            proc = run.exec(windir + "\\System32\\taskkill.exe /f /PID " + toKill.get(i));
                            proc.waitFor();
                            proc.getInputStream().close();
                            proc.getErrorStream().close();
                            proc.getOutputStream().close();

                        } catch (IOException | InterruptedException ex) {
                            msg.setText("An Error Has Occured");
                            JOptionPane.showMessageDialog(null, msg, "MPK", JOptionPane.ERROR_MESSAGE);

                        }

                    }

                    // Clearing every check mark first means a refresh does not carry the killed
                    // rows' marks over.
                    for (int k = 0; k < data.length; k++) {
                        if ((Boolean) table.getValueAt(k, 0)) {
                            table.setValueAt(false, k, 0);
                        }
                    }

                    // The list is reread twice before the table is rebuilt; the second read also
                    // turns `procPIDOld` into the first read's PIDs.
                    try {
                        getProcesses();
                    } catch (IOException ex) {
                        msg.setText("An Error Has Occured");
                        JOptionPane.showMessageDialog(null, msg, "MPK", JOptionPane.ERROR_MESSAGE);
                    }

                    try {
                        getProcesses();
                    } catch (IOException ex) {
                        msg.setText("An Error Has Occured");
                        JOptionPane.showMessageDialog(null, msg, "MPK", JOptionPane.ERROR_MESSAGE);
                    }

                    updateTable();
                    String notKilled = "";

                    // Any requested PID that is still in the freshly read `procPID` counts as not
                    // terminated. `substring(1)` drops the leading quote that the CSV split leaves
                    // on the name.
                    for (int j = 0; j < toKill.size(); j++) {
                        for (int k = 0; k < procPID.size(); k++) {

                            if (toKill.get(j).equals(procPID.get(k))) {
                                if (notKilled.equals(""))
                                    notKilled = "<html> - " + procName.get(k).substring(1);
                                else
                                    notKilled = notKilled + "<br/> - " + procName.get(k).substring(1);
                            }
                        }
                    }

                    // The failure dialog appears only if at least one requested PID survived.
                    if (!notKilled.equals("")) {

                        JLabel errorMSG = new JLabel(
                                "<html>Note: Make sure the process(es) you are trying to kill <br/>is not a system process or virus protection software due to the fact <br/>that they are usually protected/important. To find more information on <br/>the process(es) search the name in a search engine.<br/><br/></html>");
                        JLabel notTerminated = new JLabel("<html>Some processes were not terminated:<br/>" + notKilled
                                + "</html>");
                        notTerminated.setFont(new Font("tahoma", Font.PLAIN, 14));

                        JPanel errorMsgs = new JPanel(new BorderLayout());
                        errorMSG.setForeground(Color.red);
                        errorMsgs.add(notTerminated, BorderLayout.NORTH);
                        errorMsgs.add(new JLabel("<html><br/><br/></html>"), BorderLayout.CENTER);
                        errorMsgs.add(errorMSG, BorderLayout.SOUTH);

                        JOptionPane.showMessageDialog(null, errorMsgs, "MPK", JOptionPane.ERROR_MESSAGE);
                    }

                } else {
                    // Declining the confirmation only clears the check marks; nothing is killed.
                    for (int k = 0; k < data.length; k++) {
                        if ((Boolean) table.getValueAt(k, 0)) {
                            table.setValueAt(false, k, 0);
                        }
                    }
                }

            }
        }
    }// GEN-LAST:event_btnKillActionPerformed

    /**
     * `miShow` is null until `formWindowOpened` has built the tray, so an activation before then
     * throws a `NullPointerException`, which is ignored. Afterwards, bringing the window forward
     * disables the tray's show item.
     */
    private void formWindowActivated(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowActivated
        try {
            if (miShow.isEnabled())
                miShow.setEnabled(false);
        } catch (NullPointerException npe) {

        }
    }// GEN-LAST:event_formWindowActivated

    private void formMouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_formMouseEntered
    }// GEN-LAST:event_formMouseEntered

    private void formMouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_formMouseExited
    }// GEN-LAST:event_formMouseExited

    private void formWindowClosing(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
    }// GEN-LAST:event_formWindowClosing

    private void formWindowIconified(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowIconified
    }// GEN-LAST:event_formWindowIconified

    /**
     * Hides the frame rather than disposing of it, so the timer keeps refreshing, and it enables
     * the tray's show item so the window can be brought back.
     */
    private void btnMinimizeActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_btnMinimizeActionPerformed
        if (btnMinimize == evt.getSource()) {
            miShow.setEnabled(true);
            mpk.setVisible(false);

            tray.setDisplayMessage(
                    "Background",
                    "The program is now running in the background to open it again double click the icon or right click the icon and 'Open MPK'");
        }
    }// GEN-LAST:event_btnMinimizeActionPerformed

    /**
     * The menu handlers below do nothing themselves; each checks its source and clicks the
     * matching button, so the button handler's own source check passes.
     */
    private void miRefreshActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_miRefreshActionPerformed
        if (miRefresh == evt.getSource())
            btnRefreshRate.doClick();
    }// GEN-LAST:event_miRefreshActionPerformed

    private void miKillActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_miKillActionPerformed
        if (miKill == evt.getSource())
            btnKill.doClick();
    }// GEN-LAST:event_miKillActionPerformed

    private void miMinimizeActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_miMinimizeActionPerformed
        if (miMinimize == evt.getSource())
            btnMinimize.doClick();
    }// GEN-LAST:event_miMinimizeActionPerformed

    private void miExitActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_miExitActionPerformed
        // Ends the JVM at once with status 0; the tray and timer are not shut down separately.
        if (miExit == evt.getSource())
            System.exit(0);
    }// GEN-LAST:event_miExitActionPerformed

    private void miAboutActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_miAboutActionPerformed
        if (miAbout == evt.getSource())
            JOptionPane.showMessageDialog(null, "Developed By Toolmaker.example\nCopyright \u00a9 2012. All Rights Reserved.\n Version 1.0.1.0 Final", "MPK", JOptionPane.INFORMATION_MESSAGE);
    }// GEN-LAST:event_miAboutActionPerformed

    /**
     * Shows the static help text; unlike the other menu handlers, it does not check the event
     * source.
     */
    private void miDocActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_miDocActionPerformed
        JOptionPane.showMessageDialog(null,
                "Multi-Process Killer is designed to let you kill multiple processes at once, all you need to do is select\nthe checkboxes to the left of the processes that you want to be killed / terminated. Once all the processes you\nwant to select are selected all you have to do is click the kill button and a confirmation will pop up then if you click\nyes the processes should be terminated unless something is stopping it from being killed. Benefits this can have is if\none process is making sure another process isnt being terminated which is usually seen with malware / virus issues.\nYou also have the ability to change the tables refresh rate which default is 1.5 seconds. \n\nThere are many risks that this program brings i recommend that advanced users use it because if you kill a system\nprocess it can cause issues and if you terminate a process before it is finished doing something it can also\ncause system problems or lose your information if something is not saved while its opened.\nYou have now been warned about these risks.\n\nThis software is available free of charge for personal use only.\n ",
                "MPK", JOptionPane.INFORMATION_MESSAGE);
    }// GEN-LAST:event_miDocActionPerformed

    /**
     * Builds `data` from the three parallel lists, wraps it in a `DefaultTableModel` and creates
     * the `JTable`. Column 0 is the only editable column and shows a checkbox. A row sorter sorts
     * PIDs as numbers and memory values by their numeric amount.
     */
    private void createTable() {
        // Create Table of Data which consists of process name, id, and
        // memory
        String[] columnNames = { "Kill", "Process Name", "PID", "Memory Usage" };

        // On Windows XP the table gets one row fewer than the number of names read, and the count
        // label in `getProcesses` is reduced the same way.
        if (osName.equals("Windows XP")) {
            data = new Object[procName.size() - 1][4];
            for (int j = 0; j < procName.size() - 1; j++) {
                data[j][0] = false;
                if (!procName.get(0).equals(""))
                    data[j][1] = procName.get(j).substring(1, procName.get(j).length());
                else
                    data[j][1] = procName.get(j + 1).substring(1, procName.get(j + 1).length());

                data[j][2] = procPID.get(j);
                data[j][3] = procMem.get(j).substring(0, procMem.get(j).length() - 1) + "b";
            }
        } else {
            // Here each row maps to the list entry with the same index.
            data = new Object[procName.size()][4];
            for (int j = 0; j < procName.size(); j++) {
                data[j][0] = false;
                // The CSV split leaves a leading quote on the first field, so `substring(1)`
                // removes it; for example, a name read as "\"chrome.exe" appears as chrome.exe.
                data[j][1] = procName.get(j).substring(1, procName.get(j).length());
                data[j][2] = procPID.get(j);
                // The memory field keeps a trailing quote, which is dropped before "b" is added;
                // for example, 12,345 K" becomes "12,345 Kb", which is the form `MemComparator`
                // parses.
                data[j][3] = procMem.get(j).substring(0, procMem.get(j).length() - 1) + "b";
            }
        }

        // The model shares the same `data` array reference, which the kill and refresh loops use
        // for the row count.
        model = new DefaultTableModel(data, columnNames);

        DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();

        dtcr.setHorizontalTextPosition(SwingConstants.LEFT);

        // An anonymous `JTable` subclass limits editing to the Kill column and reports the column
        // classes. The `Boolean` class makes column 0 render and edit as a checkbox.
        table = new JTable(model) {

            public boolean isCellEditable(int row, int col) {
                switch (col) {
                    case 0: return true;
                    default: return false;
                }
            }

            // Declaring `Integer` for the PID column makes the table use the `Integer` default
            // renderer, which is replaced below.
            public Class getColumnClass(int column) {
                switch (column) {
                    case 0:
                        return Boolean.class;
                    case 1:
                        return String.class;
                    case 2:
                        return Integer.class;
                    default:
                        return String.class;
                }
            }
        };

        // Column 2 compares PIDs as integers, and column 3 compares the formatted memory text by
        // its numeric value, not alphabetically.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());
        sorter.setComparator(2, new PIDComparator());
        sorter.setComparator(3, new MemComparator());
        table.setRowSorter(sorter);
        // The checkbox column is left out of sorting.
        sorter.setSortable(0, false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A plain `DefaultTableCellRenderer` replaces `JTable`'s right-aligned number renderer, so
        // PIDs are drawn left-aligned like the other text.
        table.setDefaultRenderer(Integer.class, dtcr);
        table.getColumnModel().getColumn(0).setPreferredWidth(6);
        table.getColumnModel().getColumn(1).setPreferredWidth(175);
        table.getColumnModel().getColumn(2).setPreferredWidth(6);
        table.getColumnModel().getColumn(3).setPreferredWidth(35);
        // Nothing is selected on a new table, so this stores -1.
        selected = table.getSelectedRow();

    }

    // reads all processes currently running with their PID and memory
    // amount
    private void getProcesses() throws IOException {
        // Saves the current PIDs into `procPIDOld`, empties the three lists, runs `tasklist /NH
        // /FO "CSV"` and splits each output line on the "," separator. Field 0 becomes the name,
        // field 1 the PID and field 4 the memory text. For example, a line such as
        // "a.exe","42","Console","1","8,120 K" yields "a.exe, 42 and 8,120 K".
        procPIDOld.removeAll(procPIDOld);
        for (int i = 0; i < procPID.size(); i++) {
            procPIDOld.add(procPID.get(i));
        }

        // `removeAll` with the list itself as argument empties the list in place; the list objects
        // stay the same, so their field references remain valid.
        procName.removeAll(procName);
        procPID.removeAll(procPID);
        procMem.removeAll(procMem);

        // gets data from tasklist.exe /nh /fo "csv"
        String windir = System.getenv("WINDIR");
        // `WINDIR` locates `tasklist.exe`; `/NH` drops the header line, so every line read is a
        // process.
        Process proc = Runtime.getRuntime().exec(windir + "\\System32\\tasklist.exe /NH  /FO \"CSV\"");

        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line;

        // processes the data
        while ((line = bufferedreader.readLine()) != null) {
            String tokens[] = line.split("\",\"");
            int i = 0;
            // The counter `i` picks the fields by position: name at 0, PID at 1 and memory at 4. A
            // PID field that is not an integer throws `NumberFormatException` out of this method.
            for (String t : tokens) {
                if (i == 0)
                    procName.add(t);
                else if (i == 1)
                    procPID.add(Integer.parseInt(t));
                else if (i == 4) {
                    procMem.add(t);
                    i = 0;
                }
                i++;
            }
        }
        bufferedreader.close();
        proc.getErrorStream().close();
        proc.getOutputStream().close();

        // The count label matches the table's row count: one less on Windows XP, the full list
        // size otherwise.
        if (osName.equals("Windows XP"))
            lblNumOfProcesses.setText((procName.size() - 1) + " Processes running");
        else
            lblNumOfProcesses.setText(procName.size() + " Processes running");
    }

    /**
     * Rebuilds `data` from the freshly read lists while keeping the user's view. It notes the
     * selected row, the sort keys and which rows are checked. After rebuilding, it marks a row
     * checked again when the PID at its index is unchanged, reinstalls a sorter with the same
     * comparators and sort keys, and selects the same view row again.
     */
    public void updateTable() {
        selected = table.getSelectedRow();

        String[] columnNames = { "Kill", "Process Name", "PID", "Memory Usage" };

        // The current sort keys are saved before the sorter is replaced, so the order the user
        // chose survives the refresh.
        List<? extends TableRowSorter.SortKey> sortKeys = table.getRowSorter().getSortKeys();
        table.setAutoCreateRowSorter(true);

        checkedRows.removeAll(checkedRows);

        //gets selected items when refresh is done.
        for (int k = 0; k < data.length; k++) {
            if ((Boolean) table.getValueAt(k, 0))
                checkedRows.add(k);
        }
        // Updates the tableData with new table data information from getProcesses method

        if (osName.equals("Windows XP")) {
            data = new Object[procName.size() - 1][4];
            for (int j = 0; j < procName.size() - 1; j++) {
                data[j][0] = false;
                if (!procName.get(0).equals(""))
                    data[j][1] = procName.get(j).substring(1, procName.get(j).length());
                else
                    data[j][1] = procName.get(j + 1).substring(1, procName.get(j + 1).length());

                data[j][2] = procPID.get(j);
                data[j][3] = procMem.get(j).substring(0, procMem.get(j).length() - 1) + "b";
                model.setValueAt(true, j, 0);
                model.setDataVector(data, columnNames);
                model.fireTableDataChanged();
            }
        } else {
            // Each row starts unchecked; check marks come back only through the PID comparison
            // further down.
            data = new Object[procName.size()][4];
            for (int j = 0; j < data.length; j++) {
                data[j][0] = false;
                data[j][1] = procName.get(j).substring(1, procName.get(j).length());
                data[j][2] = procPID.get(j);
                data[j][3] = procMem.get(j).substring(0, procMem.get(j).length() - 1) + "b";
                model.setValueAt(true, j, 0);
                model.setDataVector(data, columnNames);
                model.fireTableDataChanged();
            }
        }

        // A row is checked again only when the old PID at its index equals the new PID there. For
        // example, if row 3 held PID 812 before and still does, it stays checked; if processes
        // before it came or went, the mark is dropped, as it is when the new list ends before row 3.
        int oldPID, newPID;
        for (int l = 0; l < checkedRows.size(); l++) {
            if (!checkedRows.isEmpty() && checkedRows.get(l) < data.length) {
                if (checkedRows.size() > procPIDOld.size())
                    oldPID = procPIDOld.get(checkedRows.get(l) - 1);
                else
                    oldPID = procPIDOld.get(checkedRows.get(l));
                newPID = procPID.get(checkedRows.get(l));

                if (oldPID == newPID) {
                    data[checkedRows.get(l)][0] = true;
                }
            }
        }
        // A new sorter is needed because the model's data vector was replaced; the comparators and
        // the unsortable Kill column are set again on it.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());
        table.setRowSorter(sorter);
        model.setDataVector(data, columnNames);
        sorter.setComparator(3, new MemComparator());
        sorter.setComparator(2, new PIDComparator());
        // Restoring the saved keys re-sorts the new rows the way the user last sorted them.
        sorter.setSortKeys(sortKeys);
        sorter.setSortable(0, false);
        table.getColumnModel().getColumn(0).setPreferredWidth(6);
        table.getColumnModel().getColumn(1).setPreferredWidth(175);
        table.getColumnModel().getColumn(2).setPreferredWidth(6);
        table.getColumnModel().getColumn(3).setPreferredWidth(35);
        model.fireTableDataChanged();


        // The selection is restored by view row index, so it stays in place even if the process
        // under it changed; a row past the end of the new list is left unselected.
        if (selected > -1 && selected < table.getRowCount()) {
            table.setRowSelectionInterval(selected, selected);
        }

    }

    /**
     * Sorts the PID column as numbers. Both values must be `Integer`s, as `createTable` and
     * `updateTable` store them.
     */
    class PIDComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            Integer int1 = (Integer) o1;
            Integer int2 = (Integer) o2;
            return int1.compareTo(int2);
        }

        @Override
        public int hashCode() {
            return 3;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Sorts memory text such as "12,345 Kb" by its number. Commas, the "Kb" suffix and spaces are
     * stripped before parsing, so "12,345 Kb" compares as 12345 and "980 Kb" as 980.
     */
    class MemComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            String s1 = (String) o1;
            String s2 = (String) o2;

            // Stripping the thousands separators first lets values above 999 parse as whole
            // integers.
            s1 = s1.replaceAll(",", "");
            s2 = s2.replaceAll(",", "");
            s1 = s1.replaceAll("Kb", "");
            s2 = s2.replaceAll("Kb", "");
            s1 = s1.replaceAll(" ", "");
            s2 = s2.replaceAll(" ", "");

            // Text left over after stripping, such as a different unit suffix, makes `parseInt`
            // throw `NumberFormatException` while the table sorts.
            Integer int1 = Integer.parseInt(s1);
            Integer int2 = Integer.parseInt(s2);

            return int1.compareTo(int2);
        }

        @Override
        public int hashCode() {
            // A constant hash, like `PIDComparator`'s, matches the equality rule below.
            return 3;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            return true;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnKill;
    /**
     * Components created in `initComponents`; the constructor and handlers read them after that
     * method has run.
     */
    private javax.swing.JButton btnMinimize;
    private javax.swing.JButton btnRefreshRate;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JLabel lblCurrentRefresh;
    private javax.swing.JLabel lblNumOfProcesses;
    private javax.swing.JMenuItem miAbout;
    private javax.swing.JMenuItem miDoc;
    private javax.swing.JMenuItem miExit;
    private javax.swing.JMenuItem miKill;
    private javax.swing.JMenuItem miMinimize;
    private javax.swing.JMenuItem miRefresh;
    // End of variables declaration//GEN-END:variables
}
