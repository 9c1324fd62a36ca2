/*
 * Helps Swing tests answer modal option dialogs from a background thread. answer starts a daemon
 * thread that, for each choice in order, polls every 20 ms for up to 30 seconds for a showing,
 * unanswered JOptionPane offering that choice, records its options and sets its value on the event
 * thread. It stops at the first timeout or interrupt, so the returned list holds only the dialogs
 * answered.
 */
package com.velnenix.forceblend.client;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Answers the dialogs a test expects, in turn, as a person would click them. */
final class Dialogs {
	private Dialogs() {
	}

	/** Returns the options of every dialog answered so far. */
	static List<List<Object>> answer(String... choices) {
		// A copy-on-write list, since the answering thread adds to it while the test reads it.
		List<List<Object>> seen = new CopyOnWriteArrayList<>();
		Thread answering = new Thread(() -> {
			for (String choice : choices) {
				// 30_000_000_000 nanoseconds gives each dialog 30 seconds to appear.
				long deadline = System.nanoTime() + 30_000_000_000L;
				JOptionPane pane = find(choice);
				while (pane == null && System.nanoTime() < deadline) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException exception) {
						return;
					}
					pane = find(choice);
				}
				if (pane == null) {
					return;
				}
				seen.add(List.of(pane.getOptions()));
				JOptionPane answered = pane;
				// setValue runs on the event dispatch thread, answering the pane as a click on
				// that option would.
				SwingUtilities.invokeLater(() -> answered.setValue(choice));
			}
		});
		answering.setDaemon(true);
		answering.start();
		return seen;
	}

	private static JOptionPane find(String choice) {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof JDialog dialog
					&& dialog.getContentPane().getComponentCount() > 0
					&& dialog.getContentPane().getComponent(0) instanceof JOptionPane pane
					&& pane.getValue() == JOptionPane.UNINITIALIZED_VALUE
					&& Arrays.asList(pane.getOptions()).contains(choice)) {
				return pane;
			}
		}
		return null;
	}
}
