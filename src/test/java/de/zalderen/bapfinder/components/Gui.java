package de.zalderen.bapfinder.components;

import de.zalderen.bapfinder.BAPFinder;
import de.zalderen.bapfinder.IBAPFinder.IDevice;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Drives the finder's windows from the test thread as a user would; the modal dialogs block the
 * event thread's caller, so every click is posted and every check polls.
 */
public class Gui {
	public static final String OK = UIManager.getString("OptionPane.okButtonText");
	public static final String YES = UIManager.getString("OptionPane.yesButtonText");

	/** Runs the call once on the event thread and returns its value, rethrowing what it throws. */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Throwable[] error = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = call.call(); } catch (Throwable e) { error[0] = e; }
		});
		if (error[0] instanceof Error) { throw (Error) error[0]; }
		if (error[0] != null) { throw (Exception) error[0]; }
		@SuppressWarnings("unchecked") T t = (T) result[0];
		return t;
	}

	/** Polls the call on the event thread for up to 30 s and returns its first non-null value. */
	@SuppressWarnings("unchecked")
	public static <T> T await(Callable<T> call) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Object[] result = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				try { result[0] = call.call(); } catch (Exception e) { }
			});
			if (result[0] != null) { return (T) result[0]; }
		}
		throw new AssertionError("timed out");
	}

	/** The first component of the type in the tree that passes the test, or null. */
	public static <T> T find(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c))) { return type.cast(c); }
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null) { return found; }
			}
		}
		return null;
	}

	/** Waits for a showing window of the type, or holding a component of the type, that passes the test. */
	public static <T> T showing(Class<T> type, Predicate<T> test) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() ? find(w, type, test) : null;
				if (found != null) { return found; }
			}
			return null;
		});
	}

	/** Waits for the message pane whose text starts with the given text. */
	public static JOptionPane pane(String text) throws Exception {
		return showing(JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith(text));
	}

	/** Clicks the enabled button with that text or action command once it is there. */
	public static void click(Component in, String text) throws Exception {
		AbstractButton b = await(() -> find(in, AbstractButton.class, x -> x.isShowing() && x.isEnabled()
				&& (text.equals(x.getText()) || text.equals(x.getActionCommand()))));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Opens the finder, as its main does. */
	public static BAPFinder finder() throws Exception {
		BAPFinder[] finder = new BAPFinder[1];
		SwingUtilities.invokeAndWait(() -> { finder[0] = new BAPFinder(); finder[0].setVisible(true); });
		return finder[0];
	}

	/** Selects the device with that MAC in the finder's list once it is found, and returns it. */
	public static IDevice select(BAPFinder finder, String mac) throws Exception {
		return await(() -> {
			JList<?> list = find(finder, JList.class, l -> true);
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (((IDevice) list.getModel().getElementAt(i)).getMac().equals(mac)) {
					list.setSelectedIndex(i);
					return (IDevice) list.getSelectedValue();
				}
			}
			return null;
		});
	}
}
