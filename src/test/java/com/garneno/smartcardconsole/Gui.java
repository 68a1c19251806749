package com.garneno.smartcardconsole;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives Swing from a test thread: runs code on the event thread, clicks as a mouse does, and
 * answers the dialogs that a click opens.
 */
final class Gui {
    private Gui() {
    }

    static <T> T onEdt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void run(Runnable work) throws Exception {
        onEdt(() -> {
            work.run();
            return null;
        });
    }

    private static void dispatchClick(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false,
                MouseEvent.BUTTON1));
    }

    /** A single left click that opens no dialog; one that does fails the test. */
    static void click(Component c) throws Exception {
        if (!later(() -> dispatchClick(c)).await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the click opened a dialog");
        }
    }

    /** A single left click that opens a message dialog: returns the message and closes the dialog. */
    static String clickForMessage(Component c) throws Exception {
        return messageOf(() -> dispatchClick(c));
    }

    /** Starts an action that opens a message dialog: returns the message and closes the dialog. */
    static String messageOf(Runnable action) throws Exception {
        return message(later(action));
    }

    /** Starts an action that shows a file chooser, chooses the file and waits for the action to end. */
    static void choose(Runnable action, File file) throws Exception {
        chosen(action, file).await(5, TimeUnit.SECONDS);
    }

    /** As choose, for an action that then opens a message dialog: returns the message and closes it. */
    static String chooseForMessage(Runnable action, File file) throws Exception {
        return message(chosen(action, file));
    }

    private static CountDownLatch chosen(Runnable action, File file) throws Exception {
        CountDownLatch done = later(action);
        JDialog dialog = waitForDialog();
        run(() -> {
            JFileChooser chooser = find(dialog, JFileChooser.class);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        return done;
    }

    private static String message(CountDownLatch done) throws Exception {
        JDialog dialog = waitForDialog();
        String message = onEdt(() -> String.valueOf(find(dialog, JOptionPane.class).getMessage()));
        run(dialog::dispose);
        done.await(5, TimeUnit.SECONDS);
        return message;
    }

    /** Runs a modal action on the event thread without waiting; the latch opens when it ends. */
    private static CountDownLatch later(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        return done;
    }

    static JDialog waitForDialog() throws Exception {
        return waitForWindow(JDialog.class);
    }

    static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            T found = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing()) {
                        return type.cast(w);
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " appeared");
    }

    static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
