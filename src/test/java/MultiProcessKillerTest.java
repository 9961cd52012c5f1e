/*
 * Tests the process-killer window end to end. A static setup calls the program's main once, waits
 * until its frame exists and a tray icon is registered, and keeps the frame and its table in
 * static fields that every test shares. Each test starts its own child processes through start,
 * which records them so the after-each hook can kill them and wait until no row is checked. All
 * Swing access goes through onEdt, which runs a callable on the event thread and returns its
 * result, and waitFor polls such a callable until it yields a value other than null or false.
 * Clicks are queued with invokeLater and dialogs are handled by answer, because a modal dialog
 * would otherwise block the calling thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the program as its `main` starts it: the real buttons, menu items, tray item and dialogs,
 * against processes that the tests start themselves.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MultiProcessKillerTest {

    /**
     * Set once by startProgram and shared by all tests, so state left by one test, such as sort
     * keys or the refresh rate, is seen by later ones.
     */
    static MultiProcessKiller frame;
    static JTable table;
    /**
     * JUnit's default lifecycle makes a new instance per test, so this list holds only the current
     * test's processes.
     */
    final List<Process> started = new ArrayList<Process>();

    @BeforeAll
    static void startProgram() throws Exception {
        // The frame is not returned, so it is looked up afterwards; requiring a tray icon too lets
        // openMpk safely take the icon at index 0.
        MultiProcessKiller.main(new String[0]);
        frame = waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof MultiProcessKiller && SystemTray.getSystemTray().getTrayIcons().length > 0)
                    return (MultiProcessKiller) f;
            return null;
        });
        // A null text makes find return the first JTable anywhere in the frame's component tree.
        table = onEdt(() -> find(frame, JTable.class, null));
    }

    /** Run in a child JVM by the Exit test: starts the program and chooses File > Exit. */
    public static void main(String[] args) throws Exception {
        // No JUnit runs in the child JVM, so the static setup is called directly.
        startProgram();
        // The click is only queued, so main returns while the event thread carries out Exit, which
        // decides the child's exit status.
        click(onEdt(() -> find(frame, JMenuItem.class, "Exit")));
    }

    @AfterEach
    void endStartedProcesses() throws Exception {
        // Waiting after destroyForcibly makes sure each process is gone before the table is
        // checked.
        for (Process p : started)
            p.destroyForcibly().waitFor();
        // Blocks until a refresh has cleared every check mark, so a mark cannot leak into the next
        // test.
        waitFor(() -> checkedRows() == 0);
    }

    @Test
    @Order(1)
    void startListsEveryProcessWithCountRefreshRateAndTray() throws Exception {
        // While the frame is showing, the tray's Open MPK item is expected to be disabled.
        assertFalse(openMpk().isEnabled());
        assertEquals("Refresh Rate is 1.5 second(s)", onEdt(() -> label("Refresh Rate is")));
        // Polled because a refresh may land between reading the label, the row count and the
        // command's output; all three must agree.
        waitFor(() -> label("Processes running").equals(table.getRowCount() + " Processes running")
                && table.getRowCount() == tasklist());
    }

    @Test
    void refreshKeepsCheckMarkSortOrderAndSelection() throws Exception {
        Process sleep = start("sleep", "600");
        int row = onEdt(() -> {
            // Two toggles on the PID column go from ascending to descending, so view rows differ
            // from model rows and a refresh must carry the sort over.
            table.getRowSorter().toggleSortOrder(2);
            table.getRowSorter().toggleSortOrder(2);
            int r = rowOf(sleep.pid());
            // JTable.setValueAt takes a view row, which matches the index rowOf returns.
            table.setValueAt(true, r, 0);
            table.setRowSelectionInterval(r, r);
            return r;
        });
        List<? extends RowSorter.SortKey> keys = onEdt(() -> table.getRowSorter().getSortKeys());
        RowSorter<?> before = onEdt(() -> table.getRowSorter());
        // A refresh installs a new row sorter, so a different instance shows that at least one
        // refresh has run.
        waitFor(() -> table.getRowSorter() != before);
        onEdt(() -> {
            assertEquals(true, table.getValueAt(rowOf(sleep.pid()), 0));
            assertEquals(keys, table.getRowSorter().getSortKeys());
            assertEquals(row, table.getSelectedRow());
            return null;
        });
    }

    @Test
    void checkMarkIsDroppedWhenAnEarlierProcessGoes() throws Exception {
        Process first = start("sleep", "600");
        Process second = start("sleep", "600");
        check(second.pid());
        first.destroyForcibly().waitFor();
        // When a row earlier in the list disappears, the test expects the mark to be cleared
        // rather than left on whatever process now occupies the old index.
        waitFor(() -> rowOf(first.pid()) == -1);
        assertEquals(0, onEdt(MultiProcessKillerTest::checkedRows));
    }

    @Test
    void checkMarkStaysWhenTheListShrinksBelowAnotherCheckedRow() throws Exception {
        Process first = start("sleep", "600");
        Process second = start("sleep", "600");
        onEdt(() -> {
            // This marks the last model row, not a view row; the first process is then marked by
            // its view row.
            table.getModel().setValueAt(true, table.getModel().getRowCount() - 1, 0);
            table.setValueAt(true, rowOf(first.pid()), 0);
            // Killing inside the same event-thread task means no refresh can run between setting
            // the marks and the process ending.
            return second.destroyForcibly().waitFor();
        });
        waitFor(() -> rowOf(second.pid()) == -1);
        assertEquals(true, onEdt(() -> table.getValueAt(rowOf(first.pid()), 0)));
    }

    @Test
    void csvSplitKeepsNameWithCommaPidAndGroupedMemory(@TempDir Path dir) throws Exception {
        // A copy of sleep named with a comma and a space forces the name field to contain a comma,
        // so the split must keep "a, b c" whole.
        Path exe = Files.copy(Paths.get("/bin/sleep"), dir.resolve("a, b c"), StandardCopyOption.COPY_ATTRIBUTES);
        Process p = start(exe.toString(), "600");
        onEdt(() -> {
            assertEquals("a, b c", table.getValueAt(rowOf(p.pid()), 1));
            // Memory is expected as digits grouped by commas plus " Kb", e.g. "12,345 Kb".
            assertTrue(((String) table.getValueAt(rowOf(p.pid()), 3)).matches("\\d{1,3}(,\\d{3})* Kb"));
            return null;
        });
    }

    @Test
    void sortingComparesPidsAndMemoryAsNumbersNamesAsTextAndSkipsKill() throws Exception {
        onEdt(() -> {
            RowSorter<?> sorter = table.getRowSorter();
            // Clearing the keys makes the next toggle start ascending on PID.
            sorter.setSortKeys(null);
            sorter.toggleSortOrder(2);
            // Strictly increasing, since no two processes share a PID.
            for (int r = 1; r < table.getRowCount(); r++)
                assertTrue((Integer) table.getValueAt(r - 1, 2) < (Integer) table.getValueAt(r, 2));
            sorter.toggleSortOrder(3);
            for (int r = 1; r < table.getRowCount(); r++)
                assertTrue(kb(r - 1) <= kb(r));
            sorter.toggleSortOrder(1);
            for (int r = 1; r < table.getRowCount(); r++)
                assertTrue(Collator.getInstance().compare(table.getValueAt(r - 1, 1), table.getValueAt(r, 1)) <= 0);
            List<? extends RowSorter.SortKey> keys = sorter.getSortKeys();
            // Toggling the kill column must leave the sort keys unchanged.
            sorter.toggleSortOrder(0);
            assertEquals(keys, sorter.getSortKeys());
            return null;
        });
        // Both comparators are inner classes, so they need the frame instance; numerically 9,000
        // comes before 10,000 even though "9" sorts after "1" as text.
        assertTrue(frame.new MemComparator().compare("9,000 Kb", "10,000 Kb") < 0);
        assertTrue(frame.new PIDComparator().compare(9, 10) < 0);
    }

    @Test
    void changeRefreshRateTakesHalfASecondOrMore() throws Exception {
        click(onEdt(() -> find(frame, JButton.class, "Change Refresh Rate")));
        answer("2", "OK");
        assertEquals("Refresh Rate is 2.0 second(s)", onEdt(() -> label("Refresh Rate is")));
        // 2 seconds is expected to become a 2000 ms timer delay.
        assertEquals(2000, timerDelay());

        click(onEdt(() -> find(frame, JMenuItem.class, "Change Refresh Rate")));
        answer("0.3", "OK");
        // 0.3 is below the minimum, so an error dialog follows the input dialog and the rate stays
        // at 2.
        assertTrue(answer(null, "OK").contains("The minimum refresh rate is 0.5"));
        click(onEdt(() -> find(frame, JButton.class, "Change Refresh Rate")));
        answer("abc", "OK");
        assertTrue(answer(null, "OK").contains("Your input is invalid"));
        // After the error is dismissed, no new prompt is expected to open.
        assertNull(onEdt(MultiProcessKillerTest::showingDialog));
        click(onEdt(() -> find(frame, JMenuItem.class, "Change Refresh Rate")));
        // Cancel must leave both the label and the timer unchanged, which the next two asserts
        // check.
        answer(null, "Cancel");

        assertEquals("Refresh Rate is 2.0 second(s)", onEdt(() -> label("Refresh Rate is")));
        assertEquals(2000, timerDelay());
    }

    @Test
    void killSelectedAsksThenEndsTheCheckedProcess() throws Exception {
        click(onEdt(() -> find(frame, JButton.class, "Kill Selected Processes")));
        // With nothing checked, pressing kill only shows an information dialog.
        assertTrue(answer(null, "OK").contains("No Processes Are Currently Selected"));

        Process sleep = start("sleep", "600");
        check(sleep.pid());
        click(onEdt(() -> find(frame, JMenuItem.class, "Kill Selected")));
        // The confirmation lists each checked process as " - name"; answering No clears all marks
        // and leaves the process running.
        assertTrue(answer(null, "No").contains(" - sleep"));
        assertEquals(0, onEdt(MultiProcessKillerTest::checkedRows));
        assertTrue(sleep.isAlive());

        check(sleep.pid());
        click(onEdt(() -> find(frame, JButton.class, "Kill Selected Processes")));
        answer(null, "Yes");
        // Up to 10 seconds are allowed for the kill to take effect.
        assertTrue(sleep.waitFor(10, TimeUnit.SECONDS));
        onEdt(() -> {
            assertNull(showingDialog());
            assertEquals(-1, rowOf(sleep.pid()));
            return null;
        });
    }

    @Test
    void killNamesCheckedProcessesThatAreStillListed() throws Exception {
        // The shell backgrounds a short sleep and then replaces itself with a long sleep, which
        // never reaps that child, so the exited child stays listed as a zombie that a kill cannot
        // remove.
        Process parent = start("sh", "-c", "sleep 0 & exec sleep 600");
        // The lambda returns null until the child exists, so waitFor keeps polling; it then yields
        // the child's PID.
        long zombie = waitFor(() -> parent.children().findFirst().map(h -> h.pid()).orElse(null));
        waitFor(() -> rowOf(zombie) >= 0);
        check(zombie);
        click(onEdt(() -> find(frame, JButton.class, "Kill Selected Processes")));
        answer(null, "Yes");
        String shown = answer(null, "OK");
        assertTrue(shown.contains("Some processes were not terminated"));
        // The failure report names the still-listed process by its image name.
        assertTrue(shown.contains(" - sleep"));
    }

    @Test
    void minimizeToTrayHidesTheWindowUntilOpenMpk() throws Exception {
        MenuItem open = openMpk();
        // The same round trip is checked once through the button and once through the menu item.
        for (Class<? extends AbstractButton> type : List.of(JButton.class, JMenuItem.class)) {
            click(onEdt(() -> find(frame, type, "Minimize To Tray")));
            // The frame enables Open MPK only while it is hidden.
            waitFor(() -> !frame.isVisible() && open.isEnabled());
            onEdt(() -> {
                // Dispatching an ActionEvent runs the item's listeners just as choosing it from
                // the tray menu would.
                open.dispatchEvent(new ActionEvent(open, ActionEvent.ACTION_PERFORMED, open.getActionCommand()));
                return null;
            });
            waitFor(frame::isVisible);
        }
    }

    @Test
    void helpShowsDocumentationAndAbout() throws Exception {
        click(onEdt(() -> find(frame, JMenuItem.class, "Documentation")));
        assertTrue(answer(null, "OK").contains("designed to let you kill multiple processes at once"));
        click(onEdt(() -> find(frame, JMenuItem.class, "About")));
        assertTrue(answer(null, "OK").contains("Version 1.0.1.0"));
    }

    @Test
    void exitEndsTheProgramWithStatusZero() throws Exception {
        // Exit ends the whole JVM, so it runs in a child JVM with this classpath and this class's
        // main; output is discarded.
        Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "MultiProcessKillerTest").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Recording the child lets the after-each hook kill it if it hangs.
        started.add(child);
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
    }

    /** Starts a process of this test's own and waits until the table lists it. */
    Process start(String... command) throws Exception {
        Process p = new ProcessBuilder(command).start();
        started.add(p);
        // The program only lists new processes on its next refresh, so start waits for the row.
        waitFor(() -> rowOf(p.pid()) >= 0);
        return p;
    }

    static void check(long pid) throws Exception {
        onEdt(() -> {
            table.setValueAt(true, rowOf(pid), 0);
            return null;
        });
    }

    /** The view row that lists the PID, or -1; call on the event thread. */
    static int rowOf(long pid) {
        for (int r = 0; r < table.getRowCount(); r++)
            if ((Integer) table.getValueAt(r, 2) == pid)
                return r;
        return -1;
    }

    static int checkedRows() {
        int n = 0;
        for (int r = 0; r < table.getRowCount(); r++)
            if ((Boolean) table.getValueAt(r, 0))
                n++;
        return n;
    }

    static int kb(int row) {
        // Strips the separators and suffix, so "12,345 Kb" becomes 12345.
        return Integer.parseInt(((String) table.getValueAt(row, 3)).replace(",", "").replace(" Kb", ""));
    }

    static String label(String text) {
        // Matches any label containing the prefix and returns its whole text.
        return find(frame, JLabel.class, text).getText();
    }

    static int timerDelay() throws Exception {
        // Reads the frame's private timer by reflection; a missing field throws
        // NoSuchFieldException.
        Field timer = MultiProcessKiller.class.getDeclaredField("timer");
        timer.setAccessible(true);
        return ((Timer) timer.get(frame)).getDelay();
    }

    /** The number of lines the tasklist stand-in prints, run as the program runs it. */
    static int tasklist() throws Exception {
        // Runs the same command line the program runs and counts its output lines, to compare with
        // the table's row count.
        Process p = Runtime.getRuntime().exec(System.getenv("WINDIR") + "\\System32\\tasklist.exe /NH  /FO \"CSV\"");
        return (int) new BufferedReader(new InputStreamReader(p.getInputStream())).lines().count();
    }

    static MenuItem openMpk() {
        // Index 0 is the icon that startProgram waited for.
        PopupMenu popup = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        for (int i = 0; i < popup.getItemCount(); i++)
            if (popup.getItem(i).getLabel().equals("Open MPK"))
                return popup.getItem(i);
        return null;
    }

    static JDialog showingDialog() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing())
                return (JDialog) w;
        return null;
    }

    /**
     * Waits for the next dialog, types the input into its field if there is one, presses the button
     * and waits for the dialog to close; returns the dialog's text.
     */
    static String answer(String input, String button) throws Exception {
        JDialog dialog = waitFor(MultiProcessKillerTest::showingDialog);
        String text = onEdt(() -> {
            if (input != null)
                find(dialog, JTextField.class, null).setText(input);
            // The text is read before pressing the button, since the dialog closes afterwards.
            return text(dialog);
        });
        click(onEdt(() -> find(dialog, JButton.class, button)));
        waitFor(() -> !dialog.isShowing());
        return text;
    }

    static String text(Container c) {
        String s = "";
        // Collects the text of every nested JLabel depth-first, each followed by a newline.
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel)
                s += ((JLabel) k).getText() + "\n";
            if (k instanceof Container)
                s += text((Container) k);
        }
        return s;
    }

    /** The first component of the type whose text contains `text` (any, for null). */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        // A JMenu keeps its items in its popup rather than as its own children, so
        // getMenuComponents is needed to reach them.
        Component[] children = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents()
                : c.getComponents();
        for (Component k : children) {
            String s = k instanceof AbstractButton ? ((AbstractButton) k).getText()
                    : k instanceof JLabel ? ((JLabel) k).getText() : null;
            // A match only needs to contain the text, so the first hit in depth-first order wins;
            // "Kill Selected" for a JMenuItem still skips the JButton because of the type check.
            if (type.isInstance(k) && (text == null || s != null && s.contains(text)))
                return type.cast(k);
            if (k instanceof Container) {
                T found = find((Container) k, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks later on the event thread, since the click may open a modal dialog. */
    static void click(AbstractButton b) {
        EventQueue.invokeLater(b::doClick);
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<T>(c);
        // invokeAndWait blocks until the task has run; get then returns the result or rethrows a
        // failure, such as an assertion, wrapped in an ExecutionException.
        EventQueue.invokeAndWait(task);
        return task.get();
    }

    static <T> T waitFor(Callable<T> c) throws Exception {
        // At most 300 tries with 50 ms pauses, roughly 15 seconds plus event-thread time.
        for (int i = 0; i < 300; i++) {
            T t = onEdt(c);
            // Only null and Boolean.FALSE count as not ready; any other value, even 0 or -1, ends
            // the wait.
            if (t != null && !Boolean.FALSE.equals(t))
                return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }
}
