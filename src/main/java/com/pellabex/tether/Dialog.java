/*
 * Shows small Swing message windows that block the calling thread until the user dismisses them.
 * Each method builds a frame with an optional classpath icon and an HTML-wrapped message and
 * centres it on screen. It then waits on a one-count latch that the buttons or closing the window
 * release. The yes/no variant also runs a supplied action when Yes is pressed.
 */
package com.pellabex.tether;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Dialog {

	static void show(String title, String message) {
		show("tether.png", title, message);
	}

	/**
	 * Must not be called on the Swing event thread: the caller blocks on the latch, and that
	 * thread is needed to deliver the click or close event that releases it.
	 */
	static void show(String icon, String title, String message) {

		final CountDownLatch latch = new CountDownLatch(1);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closing the window counts as dismissal, so the caller is released without pressing Ok.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				latch.countDown();
				super.windowClosed(e);
			}
		});
		frame.setTitle(title);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createRigidArea(new Dimension(16, 0)));

		JPanel sub = new JPanel();
		sub.setLayout(new BoxLayout(sub, BoxLayout.Y_AXIS));
		sub.add(Box.createRigidArea(new Dimension(0, 16)));

		String html = "<html><p style=\"margin: 0 16; max-width: 400px; text-align: left\">%s</p></html>";
		// The message goes inside HTML, so any markup in it is rendered, not shown as text.
		JLabel label = new JLabel(String.format(html, message));
		URL resource = ClassLoader.getSystemResource(icon);
		// A missing icon resource leaves a text-only label.
		if (resource != null) {
			label.setIcon(new ImageIcon(resource));
			label.setIconTextGap(0);
		}
		label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		label.setHorizontalAlignment(JLabel.CENTER);
		sub.add(label);

		sub.add(Box.createRigidArea(new Dimension(0, 16)));

		sub.add(Box.createVerticalGlue());
		JButton button = new JButton("Ok");
		button.setAlignmentX(JButton.CENTER_ALIGNMENT);
		sub.add(button);

		button.addActionListener(e -> {
			frame.setVisible(false);
			frame.dispose();
			latch.countDown();
		});

		sub.add(Box.createRigidArea(new Dimension(0, 16)));
		panel.add(sub);
		panel.add(Box.createRigidArea(new Dimension(16, 0)));

		frame.getContentPane().add(panel);
		frame.pack();
		// setSize after pack overrides the packed size, so centring uses 500x250; on a 1920x1080
		// screen the frame lands at (710, 415).
		frame.setSize(500, 250);
		frame.setMaximumSize(new Dimension(400, 800));
		frame.setResizable(false);
		frame.setLocation((screenSize.width - frame.getSize().width) / 2, (screenSize.height - frame.getSize().height) / 2);
		frame.setVisible(true);
		frame.setAlwaysOnTop(true);

		// On interruption the caller stops waiting and the frame is disposed, so no window is left
		// open.
		try {
			latch.await();
		} catch (InterruptedException e) {
			frame.setVisible(false);
			frame.dispose();
			Logger.err(e);
		}
	}

	/**
	 * Blocks like show. Closing the window or pressing No releases the caller without running
	 * yesAction.
	 */
	static void showYesNoDialog(String title, String message, final Runnable yesAction) {
		final CountDownLatch latch = new CountDownLatch(1);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				latch.countDown();
				super.windowClosed(e);
			}
		});
		frame.setTitle(title);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createRigidArea(new Dimension(16, 0)));

		JPanel sub = new JPanel();
		sub.setLayout(new BoxLayout(sub, BoxLayout.Y_AXIS));
		sub.add(Box.createRigidArea(new Dimension(0, 16)));

		String html = "<html><p style=\"margin: 0 16; max-width: 400px; text-align: center\">%s</p></html>";
		JLabel label = new JLabel(String.format(html, message));
		URL resource = ClassLoader.getSystemResource("tether.png");
		if (resource != null) {
			label.setIcon(new ImageIcon(resource));
			label.setIconTextGap(0);
		}
		label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		label.setHorizontalAlignment(JLabel.CENTER);
		sub.add(label);

		sub.add(Box.createRigidArea(new Dimension(0, 16)));

		sub.add(Box.createVerticalGlue());

		JPanel buttonPanel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		panel.add(Box.createHorizontalGlue());
		JButton yesButton = new JButton("Yes");
		buttonPanel.add(yesButton);
		// The action runs on the event thread after the latch is released, so the caller may
		// resume before or while it runs.
		yesButton.addActionListener(e -> {
			frame.setVisible(false);
			frame.dispose();
			latch.countDown();
			yesAction.run();
		});
		panel.add(Box.createRigidArea(new Dimension(16, 0)));

		JButton noButton = new JButton("No");
		buttonPanel.add(noButton);
		noButton.addActionListener(e -> {
			frame.setVisible(false);
			frame.dispose();
			latch.countDown();
		});

		sub.add(buttonPanel);
		sub.add(Box.createRigidArea(new Dimension(0, 16)));

		frame.setSize(400, 300);

		panel.add(sub);
		panel.add(Box.createRigidArea(new Dimension(16, 0)));
		frame.getContentPane().add(panel);
		frame.pack();
		// Centres using fixed 400x300 figures, not the packed size.
		frame.setLocation((screenSize.width - 400) / 2, (screenSize.height - 300) / 2);
		frame.setVisible(true);
		frame.setAlwaysOnTop(true);

		try {
			latch.await();
		} catch (InterruptedException e) {
			frame.setVisible(false);
			frame.dispose();
			Logger.err(e);
		}
	}
}
