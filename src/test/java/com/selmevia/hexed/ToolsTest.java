/*
 * Checks Delete up to Cursor, Delete from Cursor and Insert Hex: each test opens a ten-byte file,
 * moves the caret to offset 4 and runs the command through the frame. It then answers the save
 * chooser and compares the written copy with the expected bytes, while checking that the opened
 * file is unchanged.
 */
package com.selmevia.hexed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** Delete up to / from Cursor and Insert Hex, which write a changed copy under a new name. */
public class ToolsTest {
	/**
	 * Each byte equals its own offset, so a kept or removed range reads straight off the values.
	 */
	private static final byte[] BYTES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	private HexEdFrame frame;
	private File open;

	@After
	public void dispose() throws Exception {
		if (frame != null)
			Gui.onEdt(frame::dispose);
	}

	/** Opens a file of the bytes 00..09 and moves the caret right to byte 4. */
	private void openWithCaretOnFour() throws Exception {
		open = Gui.file(BYTES);
		frame = Gui.open(open);
		for (int i = 0; i < 4; i++)
			Gui.key(frame.panel, KeyEvent.VK_RIGHT);
		assertEquals(4, frame.panel.getCaretOffset());
	}

	/** Answers the save chooser with a new name; the open file must stay whole. */
	private byte[] saveCopy(String suffix) throws Exception {
		// A name beside the opened file that does not yet exist; it is removed when the JVM exits.
		File copy = new File(open.getPath() + "." + suffix);
		copy.deleteOnExit();
		Gui.choose(copy);
		assertArrayEquals(BYTES, Files.readAllBytes(open.toPath()));
		return Files.readAllBytes(copy.toPath());
	}

	private void insert(String keys) throws Exception {
		InsertDialog dialog = Gui.await(InsertDialog.class);
		Gui.type(Gui.find(dialog, JTextField.class, null), keys);
		Gui.onEdt(() -> Gui.find(dialog, AbstractButton.class, "Insert").doClick());
	}

	@Test
	public void deleteUpToCursorKeepsTheBytesFromTheCaret() throws Exception {
		openWithCaretOnFour();
		Gui.act(frame, "deleteupto");
		// The byte under the caret, 4, is kept along with every byte after it.
		assertArrayEquals(new byte[] { 4, 5, 6, 7, 8, 9 }, saveCopy("deleteupto"));
	}

	@Test
	public void deleteFromCursorKeepsTheBytesBeforeTheCaret() throws Exception {
		openWithCaretOnFour();
		Gui.act(frame, "deletefrom");
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, saveCopy("deletefrom"));
	}

	@Test
	public void insertHexPutsTheTypedBytesAtTheCaret() throws Exception {
		openWithCaretOnFour();
		Gui.act(frame, "inserthex");
		InsertDialog dialog = Gui.await(InsertDialog.class);
		JTextField field = Gui.find(dialog, JTextField.class, null);
		AbstractButton insertButton = Gui.find(dialog, AbstractButton.class, "Insert");
		Gui.type(field, "ax");
		// The "x" is dropped and a single digit is not a byte, so Insert stays disabled until
		// "bff" makes the field read abff.
		assertEquals("a", field.getText());
		assertFalse(insertButton.isEnabled());
		Gui.type(field, "bff");
		assertTrue(insertButton.isEnabled());
		Gui.onEdt(insertButton::doClick);
		// The bytes ab and ff go in before byte 4, which was under the caret.
		assertArrayEquals(new byte[] { 0, 1, 2, 3, (byte) 0xab, (byte) 0xff, 4, 5, 6, 7, 8, 9 }, saveCopy("inserted"));
	}

	@Test(timeout = 30000)
	public void anExistingFileIsNeitherWrittenNorEmptied() throws Exception {
		openWithCaretOnFour();
		for (String command : new String[] { "deleteupto", "deletefrom", "inserthex" }) {
			Gui.act(frame, command);
			// Insert Hex asks for its bytes before the save chooser appears, while the two deletes
			// go straight to the chooser.
			if (command.equals("inserthex"))
				insert("ab");
			// Picking the opened file itself as the target must be refused with a message.
			Gui.choose(open);
			assertEquals("Unable to create file: " + open.getPath(), Gui.message());
			assertArrayEquals(BYTES, Files.readAllBytes(open.toPath()));
		}
	}
}
