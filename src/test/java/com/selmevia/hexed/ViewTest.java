/*
 * Checks the main window through the same Swing helpers: start-up and menu states, the dump drawn
 * for an opened file, close, and exit in a separate JVM. It also covers caret moves by click and
 * keys with the scrolling they cause, a scroll bar over a file too long for int offsets, and the
 * Help texts. Painted lines are read from the panel's debug log, so view checks compare the offset
 * at the start of the first drawn line.
 */
package com.selmevia.hexed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Start, open and view, close, exit, caret and scrolling, and the Help menu. */
public class ViewTest {
	private HexEdFrame frame;

	@After
	public void dispose() throws Exception {
		if (frame != null)
			Gui.onEdt(frame::dispose);
	}

	/**
	 * These are the six items that need an open file; File > Open is checked apart because it
	 * stays enabled.
	 */
	private void assertFileMenus(boolean enabled) {
		assertEquals(enabled, frame.fileCloseMenuItem.isEnabled());
		assertEquals(enabled, frame.editFindTextMenuItem.isEnabled());
		assertEquals(enabled, frame.editFindHexMenuItem.isEnabled());
		assertEquals(enabled, frame.deleteUpToCursorMenuItem.isEnabled());
		assertEquals(enabled, frame.deleteFromCursorMenuItem.isEnabled());
		assertEquals(enabled, frame.insertHexMenuItem.isEnabled());
	}

	@Test
	public void startShowsTheWindowWithTheFileMenusDisabled() throws Exception {
		HexEd.main(new String[0]);
		frame = Gui.await(HexEdFrame.class);
		assertEquals("HexEd - by Example Soft.", frame.getTitle());
		assertTrue(frame.fileOpenMenuItem.isEnabled());
		assertFileMenus(false);
	}

	@Test
	public void openShowsTheDumpAndAMissingFileKeepsIt() throws Exception {
		File f = Gui.file(new byte[] { 'h', 'e', 'l', 'l', 'o', 0x7f, 0x7f, 0x7f, 0 });
		frame = Gui.open(f);
		List<String> lines = Gui.dump(frame.panel);
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("00000000: 68 65 6c 6c 6f 7f 7f 7f 00    "));
		// Bytes 7f and 00 show as dots in the text column, which is padded with spaces to a full
		// line of bytesPerLine characters.
		assertTrue(lines.get(0), lines.get(0).endsWith(" | hello...." + " ".repeat(frame.panel.bytesPerLine - 9) + " |"));
		assertEquals(0, frame.panel.getCaretOffset());
		assertFileMenus(true);

		Gui.act(frame, "open");
		Gui.choose(new File(f.getParentFile(), "no-such-file-" + System.nanoTime()));
		Gui.message();
		// A failed open leaves the old file loaded, with the same size, the same dump and the
		// menus still enabled.
		assertEquals(9, frame.panel.getTotalSize());
		assertEquals(lines, Gui.dump(frame.panel));
		assertFileMenus(true);
	}

	@Test
	public void closeEmptiesTheView() throws Exception {
		frame = Gui.open(Gui.file(new byte[] { 1, 2, 3 }));
		Gui.act(frame, "close");
		Gui.idle();
		assertFalse(frame.panel.hasByteWindow());
		assertTrue(Gui.dump(frame.panel).isEmpty());
		assertFileMenus(false);
	}

	/** The exit job runs in a JVM of its own: the visible frame keeps it alive unless Exit ends it. */
	@Test
	public void exitEndsTheProgram() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ViewTest.class.getName()).inheritIO().start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// Kills the child if it is still running after 60 s; for a child that already ended this
		// has no effect.
		p.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, p.exitValue());
	}

	public static void main(String[] args) throws Exception {
		HexEdFrame frame = new HexEdFrame();
		Gui.onEdt(() -> frame.setVisible(true));
		Gui.act(frame, "exit");
	}

	private void click(int row, int column) throws Exception {
		HexEdPanel p = frame.panel;
		// Aims at the centre of character cell (row, column) after a 5-pixel margin. Each dump
		// line starts with a 9-character offset, then has 3 columns per byte, then 3 more before
		// the text column.
		Gui.onEdt(() -> p.mouseClicked(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0,
				5 + column * p.charWidth + p.charWidth / 2, 5 + row * p.charHeight + p.charHeight / 2, 1, false)));
	}

	@Test
	public void caretMovesAndTheViewScrolls() throws Exception {
		frame = Gui.open(Gui.file(new byte[16384]));
		HexEdPanel p = frame.panel;
		int perLine = p.bytesPerLine, lines = p.linesPerPage, page = perLine * lines;

		Gui.key(p, KeyEvent.VK_LEFT);
		assertEquals(0, p.getCaretOffset());
		click(0, 12); // the space between bytes 0 and 1
		assertEquals(0, p.getCaretOffset());
		click(1, 9 + 3 * 5 + 2); // the second hex digit of byte 5 on line 1
		assertEquals(perLine + 5, p.getCaretOffset());
		click(2, 9 + 3 * perLine + 3 + 4); // the text character of byte 4 on line 2
		assertEquals(2 * perLine + 4, p.getCaretOffset());

		click(lines - 1, 9 + 3 * perLine - 2); // the last byte of the page
		assertEquals(page - 1, p.getCaretOffset());
		Gui.key(p, KeyEvent.VK_RIGHT);
		// Moving right off the last byte of the page scrolls down one line, so the first drawn
		// line starts at perLine.
		assertEquals(page, p.getCaretOffset());
		assertTrue(Gui.dump(p).get(0).startsWith(String.format("%08x:", perLine)));

		Gui.key(p, KeyEvent.VK_PAGE_DOWN);
		assertEquals(2 * page, p.getCaretOffset());
		// Page Down moves both the caret and the view by a whole page.
		assertTrue(Gui.dump(p).get(0).startsWith(String.format("%08x:", perLine + page)));

		Gui.onEdt(() -> p.mouseWheelMoved(new MouseWheelEvent(p, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0,
				false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1)));
		// One wheel notch at 3 units scrolls 3 more lines, so the top moves from perLine + page to
		// 4 * perLine + page.
		assertTrue(Gui.dump(p).get(0).startsWith(String.format("%08x:", 4 * perLine + page)));
	}

	@Test
	public void pageUpLessThanAPageFromTheStartShowsTheFirstLine() throws Exception {
		frame = Gui.open(Gui.file(new byte[16384]));
		HexEdPanel p = frame.panel;
		for (int i = 0; i < p.linesPerPage; i++)
			Gui.key(p, KeyEvent.VK_DOWN);
		// linesPerPage presses of Down put the caret one line below the page, so the view has
		// scrolled by one line.
		assertTrue(Gui.dump(p).get(0).startsWith(String.format("%08x:", p.bytesPerLine)));
		Gui.key(p, KeyEvent.VK_PAGE_UP);
		assertEquals(0, p.getCaretOffset());
		// Page Up from offset page gives caret 0, and the view stops at the first line rather than
		// going a page above it.
		assertTrue(Gui.dump(p).get(0).startsWith("00000000:"));
	}

	@Test
	public void theScrollBarReachesTheEndOfAFileOverTwoGiB() throws Exception {
		File f = Gui.file(new byte[0]);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(3L << 30);
		}
		frame = Gui.open(f);
		HexEdPanel p = frame.panel;
		// This line number puts the last page of the file in view; the scroll bar maximum is
		// expected to be one past the total line count.
		int last = (int) ((3L << 30) / p.bytesPerLine) - p.linesPerPage;
		assertEquals(last + p.linesPerPage + 1, frame.scrollBar.getMaximum());
		Gui.onEdt(() -> frame.scrollBar.setValue(last));
		// The offset is computed as a long because last * bytesPerLine is above 2 GiB.
		assertTrue(Gui.dump(p).get(0).startsWith(String.format("%08x:", (long) last * p.bytesPerLine)));
		assertEquals(last, frame.scrollBar.getValue());
	}

	@Test
	public void helpShowsTheHelpTextAndAbout() throws Exception {
		frame = Gui.open(Gui.file(new byte[] { 1 }));
		Gui.act(frame, "contents");
		String help = Gui.message();
		assertTrue(help, help.contains("F3 repeats the last search"));
		Gui.act(frame, "about");
		assertEquals("HexEd by Example Soft.\nVersion: 0.0.1", Gui.message());
	}
}
