package com.selmevia.hexed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Test helper: drives HexEd on the Swing thread and answers its modal dialogs as a user would.
 * A job is started with {@link #act} or {@link #key}; each dialog it opens is then awaited and
 * answered, and {@link #idle} returns once the job has run to its end or to its next dialog.
 */
final class Gui {
	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	static void idle() throws Exception {
		onEdt(() -> {});
	}

	static void act(HexEdFrame frame, String command) {
		later(() -> frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command)));
	}

	static void key(HexEdPanel panel, int keyCode) throws Exception {
		later(() -> panel.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
		idle();
	}

	static File file(byte[] bytes) throws Exception {
		File f = File.createTempFile("hexed", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** A new visible frame with f opened through File > Open and painted. */
	static HexEdFrame open(File f) throws Exception {
		HexEdFrame[] frame = new HexEdFrame[1];
		onEdt(() -> {
			frame[0] = new HexEdFrame();
			frame[0].setVisible(true);
		});
		act(frame[0], "open");
		choose(f);
		dump(frame[0].panel);
		return frame[0];
	}

	/** Waits for a showing component of the given type: a window, or one inside a window. */
	static <T extends Component> T await(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				T c = w.isShowing() ? find(w, type, null) : null;
				if (c != null)
					return c;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No " + type.getSimpleName() + " showed up");
	}

	/** The first component of the given type in c, depth first; with a text, the button so labelled. */
	static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
			return type.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static void choose(File f) throws Exception {
		JFileChooser chooser = await(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
		idle();
	}

	/** Reads the showing message box and presses its OK button. */
	static String message() throws Exception {
		JOptionPane pane = await(JOptionPane.class);
		onEdt(() -> find(pane, AbstractButton.class, "OK").doClick());
		idle();
		return pane.getMessage().toString();
	}

	static void type(JTextField field, String keys) throws Exception {
		onEdt(() -> {
			for (char c : keys.toCharArray())
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		});
	}

	/** Paints the panel and returns the lines it draws, read from its debug log on the Swing thread. */
	static List<String> dump(HexEdPanel panel) throws Exception {
		Logger logger = Logger.getLogger(HexEdPanel.class);
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
		onEdt(() -> {
			logger.addAppender(appender);
			logger.setLevel(Level.DEBUG);
			logger.setAdditivity(false);
			panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
			logger.setLevel(null);
			logger.setAdditivity(true);
			logger.removeAppender(appender);
		});
		List<String> lines = new ArrayList<>();
		for (String s : out.toString().split("\n"))
			if (s.contains(") line: "))
				lines.add(s.substring(s.indexOf(") line: ") + 8));
		return lines;
	}
}
