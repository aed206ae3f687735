/*
 * Drives the find dialogs as a user would: each test opens a temporary file in a visible frame,
 * starts Find Text or Find Hex by action command, types the term, picks a direction and presses
 * Search, then reads the caret offset or the message box. F3 sent to the panel repeats the last
 * search from the caret.
 */
package com.selmevia.hexed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** Find Text, Find Hex and F3, answered in the find dialogs as a user would. */
public class FindTest {
	/**
	 * Frame of the running test; it stays null if the test fails before opening one, which the
	 * cleanup checks.
	 */
	private HexEdFrame frame;

	@After
	public void dispose() throws Exception {
		if (frame != null)
			Gui.onEdt(frame::dispose);
	}

	/** Bytes 00..ff, the text, 7f 7f 7f and 00..ff again: "hello" stands at 0x100, 0x10d and 0x11a. */
	private static File helloFile() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 256; i++)
			out.write(i);
		out.write("hello world, hello again, hello end".getBytes("ISO-8859-1"));
		out.write(new byte[] { 0x7f, 0x7f, 0x7f });
		for (int i = 0; i < 256; i++)
			out.write(i);
		return Gui.file(out.toByteArray());
	}

	private FindDialog showFind(String command) throws Exception {
		Gui.act(frame, command);
		FindDialog dialog = Gui.await(FindDialog.class);
		// Clears the search field so the typed keys form the whole term rather than being added to
		// any text it already holds.
		Gui.onEdt(() -> Gui.find(dialog, JTextField.class, null).setText(""));
		return dialog;
	}

	private void search(FindDialog dialog, String keys, String direction) throws Exception {
		Gui.type(Gui.find(dialog, JTextField.class, null), keys);
		Gui.onEdt(() -> Gui.find(dialog, AbstractButton.class, direction).doClick());
		Gui.onEdt(() -> Gui.find(dialog, AbstractButton.class, "Search").doClick());
		Gui.idle();
	}

	private void find(String command, String keys, String direction) throws Exception {
		search(showFind(command), keys, direction);
	}

	private long caret() {
		return frame.panel.getCaretOffset();
	}

	@Test
	public void findTextGoesForwardBackToTheNearestAndSaysNoMatch() throws Exception {
		frame = Gui.open(helloFile());
		// From offset 0 the first "hello" is at 0x100, and from there "end" is next at 0x120;
		// searching back from 0x120 meets the third "hello" at 0x11a before the other two.
		find("findText", "hello", "Forwards");
		assertEquals(0x100, caret());
		find("findText", "end", "Forwards");
		assertEquals(0x120, caret());
		find("findText", "hello", "Backwards");
		assertEquals(0x11a, caret());
		find("findText", "zzz", "Forwards");
		// A term absent from the file brings up the message box and leaves the caret where it was,
		// at 0x11a.
		assertEquals("No occurence of zzz could be found.", Gui.message());
		assertEquals(0x11a, caret());
	}

	@Test
	public void findHexTakesHexDigitsInPairsAndGoesBothWays() throws Exception {
		frame = Gui.open(helloFile());
		FindDialog dialog = showFind("findHex");
		JTextField field = Gui.find(dialog, JTextField.class, null);
		AbstractButton searchButton = Gui.find(dialog, AbstractButton.class, "Search");
		Gui.type(field, "6g");
		// The non-hex "g" is dropped, and a single digit is not a whole byte, so Search stays
		// disabled.
		assertEquals("6", field.getText());
		assertFalse(searchButton.isEnabled());
		// The keys are appended to the "6" already in the field, giving 6865, the bytes of "he".
		search(dialog, "865", "Forwards");
		assertEquals(0x100, caret());
		Gui.key(frame.panel, KeyEvent.VK_F3);
		Gui.key(frame.panel, KeyEvent.VK_F3);
		assertEquals(0x11a, caret());
		find("findHex", "6865", "Backwards");
		// Searching back from 0x11a passes over the match at the caret itself and finds 0x10d.
		assertEquals(0x10d, caret());
	}

	@Test
	public void f3RepeatsBothWaysOverTouchingMatches() throws Exception {
		frame = Gui.open(Gui.file("hellohellohello".getBytes("ISO-8859-1")));
		find("findText", "hello", "Forwards");
		assertEquals(0, caret());
		Gui.key(frame.panel, KeyEvent.VK_F3);
		assertEquals(5, caret());
		Gui.key(frame.panel, KeyEvent.VK_F3);
		assertEquals(10, caret());
		Gui.key(frame.panel, KeyEvent.VK_F3);
		// The matches at 0, 5 and 10 touch end to end, and after the one at 10 none is left.
		assertEquals("No occurence of hello could be found.", Gui.message());

		find("findText", "hello", "Backwards");
		assertEquals(5, caret());
		Gui.key(frame.panel, KeyEvent.VK_F3);
		assertEquals(0, caret());
		Gui.key(frame.panel, KeyEvent.VK_F3);
		assertEquals("No occurence of hello could be found.", Gui.message());
		assertEquals(0, caret());
	}

	@Test
	public void backwardFindsAMatchAcrossAChunkEdge() throws Exception {
		byte[] bytes = new byte[30 * 1024];
		// Searching back from END at 25000, the first 10 KiB chunk starts at 14760, inside "needle".
		System.arraycopy("needle".getBytes("ISO-8859-1"), 0, bytes, 14757, 6);
		System.arraycopy("END".getBytes("ISO-8859-1"), 0, bytes, 25000, 3);
		frame = Gui.open(Gui.file(bytes));
		find("findText", "END", "Forwards");
		assertEquals(25000, caret());
		find("findHex", "6e6565646c65", "Backwards");
		assertEquals(14757, caret());
		// The view scrolls so that the match's line is the first one drawn: 14757 rounded down to
		// a multiple of bytesPerLine.
		assertTrue(Gui.dump(frame.panel).get(0).startsWith(String.format("%08x:", 14757 - 14757 % frame.panel.bytesPerLine)));
	}
}
