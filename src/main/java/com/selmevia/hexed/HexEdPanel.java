package com.selmevia.hexed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Draws a hex dump of a ByteWindow with a caret, and handles its own key, mouse and wheel events.
 * The scroll bar works in lines, and caretOffset is counted from byteWindow.getOffset().
 */
public class HexEdPanel extends JPanel implements ChangeListener,
		KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

	private static final Logger logger = Logger.getLogger(HexEdPanel.class);

	private static final long serialVersionUID = 1925148583097938418L;
	
	private static final int MARGIN = 5;

	private Color backgroundColor;

	private Color foregroundColor;

	private Color caretColor;

	private Font textFont;

	private ByteWindow byteWindow;

	private JScrollBar scrollBar;

	// Offset within the view
	// absolute offset = byteWindow.getOffset() + caretOffset
	private int caretOffset;

	public HexEdPanel(JScrollBar bar) {
		backgroundColor = Color.BLACK;
		foregroundColor = Color.GREEN;
		caretColor = Color.GRAY;
		textFont = new Font("Monospaced", Font.PLAIN, 16);
		byteWindow = null;
		scrollBar = bar;
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}

	public boolean hasByteWindow() {
		if (byteWindow != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The caret is reset because it is relative to the old window's offset.
	 */
	public void setByteWindow(ByteWindow byteWindow) {
		this.byteWindow = byteWindow;
		caretOffset = 0;
		this.invalidate();
	}

	// How many bytes per line
	protected int bytesPerLine = 0;

	// How many lines on the screen
	protected int linesPerPage = 0;

	// Character size
	protected int charWidth = 0;
	protected int charHeight = 0;
	
	protected boolean lastSearchForwards;
	protected String lastSearchText;
	protected byte[] lastSearchByteArray;

	/**
	 * Scroll bar units are lines. Its value is the window offset divided by bytesPerLine, its
	 * extent is one page, and its maximum is the total line count plus one. Example: offset 320
	 * with 16 bytes per line gives value 20. bytesPerLine is only set during paint, so this is
	 * called at the end of paintComponent.
	 */
	protected void adjustScrollBar() {
		if (byteWindow == null) {
			scrollBar.setValues(0, 0, 0, 0);
			scrollBar.setBlockIncrement(1);
			scrollBar.setUnitIncrement(1);
		} else {
			scrollBar.setValues((int) (byteWindow.getOffset() / bytesPerLine), linesPerPage, 0,
					(int) (byteWindow.getTotalSize() / bytesPerLine) + 1);
			// Paging keeps one line of overlap, and the increment is never below 1.
			scrollBar.setBlockIncrement(Math.max(1, linesPerPage - 1));
			scrollBar.setUnitIncrement(1);
		}
	}

	public void moveTo(long offset) {
		byteWindow.setOffset(offset);
		repaint();
	}
	
	public long getCaretOffset() {
		return this.byteWindow.getOffset() + this.caretOffset;
	}
	
	public long getTotalSize() {
		return this.byteWindow.getTotalSize();
	}
	
	/**
	 * Records the search so F3 can repeat it. On a repeat the start moves one byte on, so the
	 * current match is not found again. The result is used as an absolute offset. The window's top
	 * line is set to the line holding the match, and the caret goes to the match's column.
	 * Example: match 67 with 16 bytes per line gives window 64 and caret 3. A result of -1 leaves
	 * the view unchanged.
	 */
	public boolean findStringForward(String text, boolean isRepeat) throws IOException {
		this.lastSearchForwards = true;
		this.lastSearchByteArray = null;
		this.lastSearchText = text;
		long newOffset = this.byteWindow.findForwardOffsetFor(this.caretOffset + (isRepeat?1:0), text);
		if (newOffset == -1) {
			return false;
		}
		this.caretOffset = (int)(newOffset % this.bytesPerLine);
		newOffset = newOffset - this.caretOffset;
		this.byteWindow.setOffset(newOffset);
		repaint();
		return true;
	}

	/**
	 * Only a match that ends at the caret or before it is found, so a repeat skips the current
	 * match from the same start, and a match that touches it is still found.
	 */
	public boolean findStringBackward(String text, boolean isRepeat) throws IOException {
		this.lastSearchForwards = false;
		this.lastSearchByteArray = null;
		this.lastSearchText = text;
		long newOffset = this.byteWindow.findBackwardOffsetFor(this.caretOffset, text);
		if (newOffset == -1) {
			return false;
		}
		this.caretOffset = (int)(newOffset % this.bytesPerLine);
		newOffset = newOffset - this.caretOffset;
		this.byteWindow.setOffset(newOffset);
		repaint();
		return true;
	}
	
	/**
	 * Clears lastSearchText so F3 repeats this byte search, not an older text search.
	 */
	public boolean findBytesForward(byte[] bytes, boolean isRepeat) throws IOException {
		this.lastSearchForwards = true;
		this.lastSearchByteArray = bytes;
		this.lastSearchText = null;
		long newOffset = this.byteWindow.findForwardOffsetFor(this.caretOffset + (isRepeat?1:0), bytes);
		if (newOffset == -1) {
			return false;
		}
		this.caretOffset = (int)(newOffset % this.bytesPerLine);
		newOffset = newOffset - this.caretOffset;
		this.byteWindow.setOffset(newOffset);
		repaint();
		return true;		
	}

	public boolean findBytesBackward(byte[] bytes, boolean isRepeat) throws IOException {
		this.lastSearchForwards = false;
		this.lastSearchByteArray = bytes;
		this.lastSearchText = null;
		long newOffset = this.byteWindow.findBackwardOffsetFor(this.caretOffset, bytes);
		if (newOffset == -1) {
			return false;
		}
		this.caretOffset = (int)(newOffset % this.bytesPerLine);
		newOffset = newOffset - this.caretOffset;
		this.byteWindow.setOffset(newOffset);
		repaint();
		return true;
	}
	
	@Override
	protected void paintComponent(Graphics g) {

		if (logger.isDebugEnabled()) {
			logger.debug("Painting HexEdPanel");
		}

		int winWidth = getWidth() - getX();
		int winHeight = getHeight() - getY();

		// Clear the window
		g.setColor(backgroundColor);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Clearing rectangle [(")
					.append(getX()).append(", ").append(getY()).append("), (")
					.append(winWidth).append(", ").append(winHeight).append(")]")
					.toString());
		}
		g.fillRect(getX(), getY(), winWidth, winHeight);

		if (byteWindow != null) {
			// How wide is the font?
			g.setFont(textFont);
			FontMetrics fm = g.getFontMetrics();
			charWidth = fm.charWidth('m');
			charHeight = fm.getHeight();

			// 14 positions for on the left for the file offset and the : 1 at
			// the beginning
			// 4 positions per byte
			bytesPerLine = ((winWidth - 14 * charWidth - MARGIN*2) / (4 * charWidth));

			// Limit the amount of bytes read to how many we can write
			linesPerPage = (winHeight - MARGIN*2) / charHeight;

			int bytesPerPage = bytesPerLine * linesPerPage;
			
			// Make sure that we can actually read some data
			try {
				// The page's bytes must be loaded before getByteAtIndex is called. If loading
				// fails, painting stops after clearing, and the scroll bar is not adjusted.
				byteWindow.makeSureBytesExist(bytesPerPage);
			} catch(Exception e) {
				logger.error("Unable to read from source", e);
				return;
			}
				
			// Draw the caret
			int caretHexX = MARGIN + 9 * charWidth + charWidth * 3 * (caretOffset % bytesPerLine) + charWidth;
			int caretTextX = MARGIN + charWidth * ( 9 + bytesPerLine * 3 + 3) + charWidth * (caretOffset % bytesPerLine);
			int caretHexY = MARGIN + (caretOffset / bytesPerLine) * charHeight;
			int caretTextY = caretHexY;

			g.setColor(caretColor);
			g.fillRect(caretHexX, caretHexY, 2*charWidth, charHeight);
			g.fillRect(caretTextX, caretTextY, charWidth, charHeight);
			
			// Go all the way down
			g.setColor(foregroundColor);
			for (int i = 0; i < linesPerPage; i++) {
				// Would the read be too big?
				if(byteWindow.getOffset() + i*bytesPerLine < byteWindow.getTotalSize()) {
					StringBuilder line = new StringBuilder(
							getHexString(byteWindow.getOffset() + i*bytesPerLine, 8));
					line.append(':');
					StringBuilder charDump = new StringBuilder();
					
					for (int j = 0; j < bytesPerLine; j++) {
						
						// We need to check if reading the next character would go beyond the total size
						if (byteWindow.getOffset()
								+ i * bytesPerLine + j >= byteWindow.getTotalSize()) {
							line.append("   ");
							charDump.append(' ');
						} else {
													
							// The index is relative to the window offset, not absolute.
							int b = byteWindow.getByteAtIndex(
									i * bytesPerLine + j);
							line.append(' ');
							line.append(getHexString(b, 2));

							// Only bytes 32 to 126 are shown as characters; all others, DEL
							// (127) among them, show as '.'.
							if (b >= 32 && b < 127) {
								charDump.append((char)b);
							} else {
								charDump.append('.');
							}
						}
					}
					
					line.append(" | ");
					line.append(charDump.toString());
					line.append(" |");
					
					int lineX = getX() + MARGIN;
					// drawString takes a baseline, so row i is drawn at (i+1)*charHeight. This
					// puts it inside the caret box that starts at i*charHeight.
					int lineY = getY() + MARGIN + (i+1) * charHeight;
					
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("Drawing at (")
								.append(lineX).append(", ").append(lineY)
								.append(") line: ").append(line.toString())
								.toString());
					}
					g.drawString(line.toString(), lineX, lineY);
				}
			}

		}

		adjustScrollBar();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (byteWindow == null) {
			return;
		}

		// The bar's value is a line number, so it is converted back to a byte offset. Returning
		// early when nothing changed avoids a redundant setOffset and repaint.
		long newOffset = (long) scrollBar.getValue() * bytesPerLine;

		if (newOffset == byteWindow.getOffset()) {
			// No adjustment needed
			return;
		}
		byteWindow.setOffset(newOffset);

		repaint();
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {

		int key = e.getKeyCode();

		switch (key) {

		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_KP_RIGHT:
			// Move the caret to the right

			int newCaretOffset = caretOffset + 1;

			// Is that past the end of the data?
			if (byteWindow.getOffset() + newCaretOffset >= byteWindow.getTotalSize()) {
				break;
			}

			// Check if we must scroll down
			if (newCaretOffset >= bytesPerLine * linesPerPage) {
				byteWindow.setOffset(byteWindow.getOffset() + bytesPerLine);
				caretOffset -= (bytesPerLine-1);
			} else {
				caretOffset = newCaretOffset;
			}

			// Repaint to adjust the caret
			repaint();

			break; // KeyEvent.VK_RIGHT

		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_KP_LEFT:

			newCaretOffset = caretOffset - 1;

			// Is that past the start of the data?
			if (byteWindow.getOffset() + newCaretOffset < 0) {
				break;
			}

			// Check if we must scroll up
			if (newCaretOffset < 0) {
				byteWindow.setOffset(byteWindow.getOffset() - bytesPerLine);
				caretOffset += (bytesPerLine-1);
			} else {
				caretOffset = newCaretOffset;
			}

			// Repaint to adjust the caret
			repaint();

			break; // KeyEvent.VK_LEFT

		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_KP_DOWN:

			newCaretOffset = caretOffset + bytesPerLine;

			// Is that past the end of the data?
			if (byteWindow.getOffset() + newCaretOffset >= byteWindow.getTotalSize()) {
				break;
			}

			// Check if we must scroll down
			if (newCaretOffset >= bytesPerLine * linesPerPage) {
				byteWindow.setOffset(byteWindow.getOffset() + bytesPerLine);
			} else {
				caretOffset = newCaretOffset;
			}

			// Repaint to adjust the caret
			repaint();

			break; // KeyEvent.VK_DOWN

		case KeyEvent.VK_UP:
		case KeyEvent.VK_KP_UP:

			newCaretOffset = caretOffset - bytesPerLine;

			// Is that past the start of the data?
			if (byteWindow.getOffset() + newCaretOffset < 0) {
				break;
			}

			// Check if we must scroll up
			if (newCaretOffset < 0) {
				byteWindow.setOffset(byteWindow.getOffset() - bytesPerLine);
			} else {
				caretOffset = newCaretOffset;
			}

			// Repaint to adjust the caret
			repaint();

			break; // KeyEvent.VK_UP
			
		case KeyEvent.VK_PAGE_DOWN:
			
			// The move is allowed only if the byte at the same screen position on the next page
			// exists. The window then moves a whole page.
			newCaretOffset = caretOffset + bytesPerLine * linesPerPage;

			// Is that past the end of the data?
			if (byteWindow.getOffset() + newCaretOffset >= byteWindow.getTotalSize()) {
				break;
			}

			// Check if we must scroll down
			if (newCaretOffset >= bytesPerLine * linesPerPage) {
				byteWindow.setOffset(byteWindow.getOffset() + bytesPerLine*linesPerPage);
			} else {
				caretOffset = newCaretOffset;
			}

			// Repaint to adjust the caret
			repaint();
			
			break;
		
		case KeyEvent.VK_PAGE_UP:
			
			newCaretOffset = caretOffset - bytesPerLine * linesPerPage;

			// Is that past the start of the data?
			if (byteWindow.getOffset() + newCaretOffset < 0L) {
				break;
			}

			// Check if we must scroll up; less than a page from the start, the window stops at 0
			if (newCaretOffset < 0) {
				long newOffset = Math.max(0, byteWindow.getOffset() - bytesPerLine*linesPerPage);
				caretOffset = (int) (byteWindow.getOffset() + newCaretOffset - newOffset);
				byteWindow.setOffset(newOffset);
			} else {
				caretOffset = newCaretOffset;
			}

			// Repaint to adjust the caret
			repaint();
			
			break;
			
		// Each find call clears the other search field, so at most one of these is set. Nothing
		// happens before the first search.
		case KeyEvent.VK_F3:
			// Continue searching
			if (lastSearchText != null) {
				try {
					if (lastSearchForwards) {
						if (!this.findStringForward(lastSearchText, true)) {
							JOptionPane.showMessageDialog(this,
									new StringBuilder("No occurence of ")
											.append(lastSearchText)
											.append(" could be found.")
											.toString(), "No match",
									JOptionPane.ERROR_MESSAGE);
						}
					} else {
						if (!this.findStringBackward(lastSearchText, true)) {
							JOptionPane.showMessageDialog(this,
									new StringBuilder("No occurence of ")
											.append(lastSearchText)
											.append(" could be found.")
											.toString(), "No match",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				} catch (Exception xe) {
					logger.error("Unable to repeat search", xe);
				}
			} else if (lastSearchByteArray != null) {
				try {
					if (lastSearchForwards) {
						if (!this.findBytesForward(lastSearchByteArray, true)) {
							JOptionPane.showMessageDialog(this,
									new StringBuilder("No occurence of ")
											.append(HexEdFrame.bytesToString(lastSearchByteArray))
											.append(" could be found.")
											.toString(), "No match",
									JOptionPane.ERROR_MESSAGE);
						}
					} else {
						if (!this.findBytesBackward(lastSearchByteArray, true)) {
							JOptionPane.showMessageDialog(this,
									new StringBuilder("No occurence of ")
											.append(HexEdFrame.bytesToString(lastSearchByteArray))
											.append(" could be found.")
											.toString(), "No match",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				} catch (Exception xe) {
					logger.error("Unable to repeat search", xe);
				}				
			}
		} // switch
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {

		requestFocusInWindow();

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Mouse click event at (")
					.append(e.getX()).append(", ").append(e.getY())
					.append(")").toString());
		}

		if (byteWindow != null) {
			
			// Maps pixels to char cells with the same layout and margin as paint.
			int row = (e.getY() - MARGIN) / charHeight;

			int column = (e.getX() - MARGIN) / charWidth;

			int offset = 0;

			// Columns 0 to 8 hold the address and ':'. Column 9 is the space before the first
			// pair.
			if (column < 10) {
				// This is on the address column
				if (logger.isDebugEnabled()) {
					logger.debug("Mouse click on the address columns. Ignoring.");
				}
				return;
			}
			
			// This position is decided to be the end of the text
			if (column >= 9 + 3*bytesPerLine + 3 + bytesPerLine) {
				// Click is too far to the right
				if (logger.isDebugEnabled()) {
					logger.debug("Mouse click too far to the right. Ignoring.");
				}
				return;
			}
			
			if (row >= linesPerPage) {
				// Click is too far to the bottom
				if (logger.isDebugEnabled()) {
					logger.debug("Mouse click too far to the bottom. Ignoring.");
				}
				return;
			}
			
			// Column 9+3j is the space before byte j, and columns 10+3j and 11+3j are its digits.
			// With 16 per line, hex spans 10 to 56 and text spans 60 to 75.
			if (column <= 9 + 3 * bytesPerLine) {
				// This is in the hex area
				
				if ( (column - 9) % 3 == 0) {
					// Click on the space between columns
					if (logger.isDebugEnabled()) {
						logger.debug("Mouse click on the space between columns. Ignoring.");
					}
					return;
				}
				
				offset = row * bytesPerLine + (column - 9) / 3;
				
			} else if ( column < 9 + 3 * bytesPerLine + 3) {
				// Click on the space between dumps
				if (logger.isDebugEnabled()) {
					logger.debug("Mouse click on the space between dumps. Ignoring.");
				}
				return;				
			} else {				
				// It must be on the text area
				offset = row * bytesPerLine + (column - 9 - 3 * bytesPerLine - 3);
				
			}			
					
			// If we are past the total size of the data, ignore the click
			if (byteWindow.getOffset() + offset >= byteWindow.getTotalSize()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Mouse click past end of file. Ignoring.");
				}
				return;
			}
			
			caretOffset = offset;
			repaint();
		
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// Focus is requested on any mouse activity so key events reach this panel's KeyListener.
		requestFocusInWindow();
	}

	@Override
	public void mouseExited(MouseEvent e) {	
	}

	@Override
	public void mousePressed(MouseEvent e) {	
		requestFocusInWindow();
	}

	@Override
	public void mouseReleased(MouseEvent e) {	
		requestFocusInWindow();
	}

	@Override
	public void mouseDragged(MouseEvent e) {	
		requestFocusInWindow();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		requestFocusInWindow();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		
		switch (e.getScrollType()) {
		
		case MouseWheelEvent.WHEEL_UNIT_SCROLL:
			// One wheel step scrolls at most a page minus one line in either direction. Example:
			// 20 lines with 30 units scrolls 19 lines. The bar's model clamps the new value to its
			// range.
			int i = Math.max(1, linesPerPage - 1);
			i = Math.max(-i, Math.min(i, e.getUnitsToScroll()));
			scrollBar.setValue(scrollBar.getValue() + i);
			break;
			
		case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
			scrollBar.setValue(scrollBar.getValue()
					+ e.getWheelRotation() * Math.max(1, linesPerPage - 1));			
			break;
			
		}
	}

	/**
	 * Left-pads with zeros to chars digits in lowercase hex and never truncates. Example: (5, 2)
	 * gives "05".
	 */
	private String getHexString(long value, int chars) {
		StringBuilder sb = new StringBuilder();
		String hexValue = Long.toHexString(value);

		for (int i = hexValue.length(); i < chars; i++) {
			sb.append("0");
		}
		sb.append(hexValue);

		return sb.toString();
	}
}
