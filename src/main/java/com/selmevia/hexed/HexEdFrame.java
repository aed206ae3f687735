/*
 * Main window of a hex viewer: it builds the menu bar, shows a HexEdPanel with a vertical scroll
 * bar, and routes every menu choice through actionPerformed by its action command string. Opening
 * a file wraps it in a ByteWindow and hands it to the panel. updateMenus then enables the items
 * that need open data, according to whether the panel holds a byte window. The find commands read
 * their input from two FindDialog instances right after setVisible returns. The Tools commands
 * never change the open file: they stream bytes from currentOpenFile into a newly created file
 * through FileChannel.transferTo, split at the panel's caret offset.
 */
package com.selmevia.hexed;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;

import org.apache.log4j.Logger;

/**
 * Acts as the ActionListener for every menu item and as its own ComponentListener, whose callbacks
 * only write debug logs.
 */
public class HexEdFrame extends JFrame implements ActionListener, ComponentListener {
	private static final long serialVersionUID = 7461192241955863296L;

	private static final Logger logger = Logger.getLogger(HexEdFrame.class);
	
	protected JMenuBar menuBar;
	
	protected JMenu fileMenu;
	protected JMenu editMenu;
	protected JMenu toolsMenu;
	protected JMenu helpMenu;
	protected JMenuItem fileOpenMenuItem;
	protected JMenuItem fileCloseMenuItem;
	protected JMenuItem fileExitMenuItem;
	protected JMenuItem editFindTextMenuItem;
	protected JMenuItem editFindHexMenuItem;
	protected JMenuItem deleteUpToCursorMenuItem;
	protected JMenuItem deleteFromCursorMenuItem;
	protected JMenuItem insertHexMenuItem;
	protected JMenuItem helpContentsMenuItem;
	protected JMenuItem helpAboutMenuItem;
	
	/**
	 * Holds the ByteWindow and the caret; the Tools methods take both the split offset and the
	 * total length from it.
	 */
	protected HexEdPanel panel;
	protected JScrollBar scrollBar;
	
	/**
	 * Both find dialogs are created once in the constructor and reused; they differ only by the
	 * second constructor argument, which is true for the hex one.
	 */
	protected FindDialog findTextDialog;
	protected FindDialog findHexDialog;
	
	protected JFileChooser fileChooser;
	/**
	 * Assigned only after the panel accepts the new ByteWindow and cleared by closeFile; the Tools
	 * methods read their source bytes from this file on disk.
	 */
	private File currentOpenFile;
	
	public HexEdFrame() {
		super("HexEd - by Example Soft.");
		
		// Closing the window ends the JVM, just as the Exit menu item does.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		constructMenus();
		
		addComponentListener(this);
		
		scrollBar = new JScrollBar();
		scrollBar.setEnabled(true);
		panel = new HexEdPanel(scrollBar);
		panel.setPreferredSize(new Dimension(800, 500));
		// Changes to the scroll bar's model are delivered to the panel, which was also given the
		// scroll bar itself.
		scrollBar.getModel().addChangeListener(panel);
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(scrollBar, BorderLayout.LINE_END);
		
		fileChooser = new JFileChooser();

		findTextDialog = new FindDialog(this, false);
		findHexDialog = new FindDialog(this, true);
		
		// pack sizes the frame from the panel's 800x500 preferred size plus the menu bar and
		// scroll bar; it must run before setLocationRelativeTo(null) centres the frame on the
		// screen, since centring uses that size.
		pack();
		
		setLocationRelativeTo(null);
		
		// Runs last because it needs both the menu items and the panel to exist.
		updateMenus();
	}
	
	/**
	 * Each item's action command string must match a branch in actionPerformed; renaming one on
	 * only one side makes that item do nothing.
	 */
	private void constructMenus() {
		if (logger.isDebugEnabled()) {
			logger.debug("Constructing menus.");
		}
		menuBar = new JMenuBar();
		
		fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(fileMenu);
		fileOpenMenuItem = new JMenuItem("Open");
		fileOpenMenuItem.setActionCommand("open");
		fileOpenMenuItem.addActionListener(this);
		fileMenu.add(fileOpenMenuItem);
		fileCloseMenuItem = new JMenuItem("Close");
		fileCloseMenuItem.setActionCommand("close");
		fileCloseMenuItem.addActionListener(this);
		fileMenu.add(fileCloseMenuItem);
		fileMenu.addSeparator();
		fileExitMenuItem = new JMenuItem("Exit");
		fileExitMenuItem.setActionCommand("exit");
		fileExitMenuItem.addActionListener(this);
		fileMenu.add(fileExitMenuItem);
		
		editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		menuBar.add(editMenu);
		editFindTextMenuItem = new JMenuItem("Find Text...");
		editFindTextMenuItem.setActionCommand("findText");
		editFindTextMenuItem.addActionListener(this);
		editMenu.add(editFindTextMenuItem);
		editFindHexMenuItem = new JMenuItem("Find Hex...");
		editFindHexMenuItem.setActionCommand("findHex");
		editFindHexMenuItem.addActionListener(this);
		editMenu.add(editFindHexMenuItem);
		
		toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic(KeyEvent.VK_T);
		menuBar.add(toolsMenu);
		deleteUpToCursorMenuItem = new JMenuItem("Delete up to Cursor");
		deleteUpToCursorMenuItem.setActionCommand("deleteupto");
		deleteUpToCursorMenuItem.addActionListener(this);
		toolsMenu.add(deleteUpToCursorMenuItem);
		deleteFromCursorMenuItem = new JMenuItem("Delete from Cursor");
		deleteFromCursorMenuItem.setActionCommand("deletefrom");
		deleteFromCursorMenuItem.addActionListener(this);
		toolsMenu.add(deleteFromCursorMenuItem);
		toolsMenu.addSeparator();
		insertHexMenuItem = new JMenuItem("Insert Hex");
		insertHexMenuItem.setActionCommand("inserthex");
		insertHexMenuItem.addActionListener(this);
		toolsMenu.add(insertHexMenuItem);
		
		helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(helpMenu);
		helpContentsMenuItem = new JMenuItem("Contents");
		helpContentsMenuItem.setActionCommand("contents");
		helpContentsMenuItem.addActionListener(this);
		helpMenu.add(helpContentsMenuItem);
		helpAboutMenuItem = new JMenuItem("About");
		helpAboutMenuItem.setActionCommand("about");
		helpAboutMenuItem.addActionListener(this);
		helpMenu.add(helpAboutMenuItem);
		
		setJMenuBar(menuBar);

		if (logger.isDebugEnabled()) {
			logger.debug("Menu construction complete.");
		}
	}
	
	/**
	 * Open, Exit and the Help items stay enabled at all times; this method must be called again
	 * after every change to the panel's byte window.
	 */
	private void updateMenus() {
		fileCloseMenuItem.setEnabled(panel.hasByteWindow());
		editFindTextMenuItem.setEnabled(panel.hasByteWindow());
		editFindHexMenuItem.setEnabled(panel.hasByteWindow());
		deleteUpToCursorMenuItem.setEnabled(panel.hasByteWindow());
		deleteFromCursorMenuItem.setEnabled(panel.hasByteWindow());
		insertHexMenuItem.setEnabled(panel.hasByteWindow());
	}
	
	private void openFile() {
		// On cancel the method returns at once, leaving the panel, the open file and the menus
		// untouched.
		int retVal = fileChooser.showOpenDialog(this);
		if (retVal != JFileChooser.APPROVE_OPTION)
			return;
		File f = fileChooser.getSelectedFile();
		try {
			// If the ByteWindow constructor throws, the panel keeps its previous window and
			// currentOpenFile is unchanged; only the error dialog is shown.
			panel.setByteWindow(new ByteWindow(f));
			currentOpenFile = f;
			panel.repaint();
		} catch (Exception e) {
			logger.error("Unable to open file "+f.getPath(), e);
			JOptionPane.showMessageDialog(this, "Unable to open file: "+f.getPath(), "Error opening file", JOptionPane.ERROR_MESSAGE);
		}
		updateMenus();
	}
	
	private void closeFile() {
		// Passing null removes the data from the panel, so the next updateMenus call disables the
		// items that need a file.
		panel.setByteWindow(null);
		currentOpenFile = null;
		panel.repaint();
		updateMenus();
	}
	
	private void findText() {
		findTextDialog.setLocationRelativeTo(this);
		findTextDialog.setVisible(true);
		
		// Without a search request from the dialog, nothing is searched and no message appears.
		if (!findTextDialog.isSearchOn()) return;
		
		try {
			if (findTextDialog.lookForward()) {
				if (!panel.findStringForward(findTextDialog.getText(), false)) {
					JOptionPane.showMessageDialog(this, "No occurence of "+findTextDialog.getText()+" could be found.", "No match", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				if (!panel.findStringBackward(findTextDialog.getText(), false)) {
					JOptionPane.showMessageDialog(this, "No occurence of "+findTextDialog.getText()+" could be found.", "No match", JOptionPane.ERROR_MESSAGE);
				}
			}
		} catch (IOException e) {
			logger.error("Unable to find text: "+findTextDialog.getText(), e);
		}
	}
	
	private void findHex() {
		findHexDialog.setLocationRelativeTo(this);
		findHexDialog.setVisible(true);
		
		if (!findHexDialog.isSearchOn()) return;
		
		try {
			if (findHexDialog.lookForward()) {
				if (!panel.findBytesForward(findHexDialog.getBytes(), false)) {
					// bytesToString turns the pattern into a readable form, for example [0a,ff].
					JOptionPane.showMessageDialog(this, "No occurence of "+bytesToString(findHexDialog.getBytes())+" could be found.", "No match", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				if (!panel.findBytesBackward(findHexDialog.getBytes(), false)) {
					JOptionPane.showMessageDialog(this, "No occurence of "+bytesToString(findHexDialog.getBytes())+" could be found.", "No match", JOptionPane.ERROR_MESSAGE);
				}
			}
		} catch (IOException e) {
			logger.error("Unable to find text: "+bytesToString(findHexDialog.getBytes()), e);
		}
	}
	
	// Saves a copy of the open file without the bytes before the caret.
	private void deleteUpToCursor() {
		// The target name is chosen before anything is written; cancel writes nothing.
		int retVal = fileChooser.showSaveDialog(this);
		if(retVal != JFileChooser.APPROVE_OPTION)
			return; 
		File f = fileChooser.getSelectedFile();
		
		// The finally block restores this cursor on every exit, including the early return when
		// the file cannot be created.
		Cursor oldCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// A false result shows the message and writes nothing, so an existing file, the open
			// one among them, is never truncated.
			if (!f.createNewFile()) {
				JOptionPane.showMessageDialog(this, "Unable to create file: "+f.getPath(), "Error writting file", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The bytes are copied from the file on disk, not from the panel's ByteWindow.
			FileInputStream fis = new FileInputStream(currentOpenFile);
			FileOutputStream fos = new FileOutputStream(f);
			FileChannel chIn = fis.getChannel();
			FileChannel chOut = fos.getChannel();
	
			long actual;
			long ptr = panel.getCaretOffset();
			// Copies from the caret to the end: with a total of 100 bytes and the caret at 30,
			// bytes 30 to 99 are written, 70 in all. transferTo may move fewer bytes than asked,
			// so the loop advances ptr and lowers rem until nothing is left.
			long rem = panel.getTotalSize() - panel.getCaretOffset();
			while (rem != 0) {
				actual = chIn.transferTo(ptr, rem, chOut);
				ptr += actual;
				rem -= actual;
			}
			
			fis.close();
			fos.close();
		} catch (Exception e) {
			logger.error("Unable to save modified copy of the input file", e);
			JOptionPane.showMessageDialog(this, "Unable to save modified copy of the input file: "+f.getPath(), "Error writting file", JOptionPane.ERROR_MESSAGE);
		} finally {
			setCursor(oldCursor);
		}
	}
	
	// Saves a copy of the open file holding only the bytes before the caret.
	private void deleteFromCursor() {
		int retVal = fileChooser.showSaveDialog(this);
		if(retVal != JFileChooser.APPROVE_OPTION)
			return; 
		File f = fileChooser.getSelectedFile();
		
		Cursor oldCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			if (!f.createNewFile()) {
				JOptionPane.showMessageDialog(this, "Unable to create file: "+f.getPath(), "Error writting file", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			FileInputStream fis = new FileInputStream(currentOpenFile);
			FileOutputStream fos = new FileOutputStream(f);
			FileChannel chIn = fis.getChannel();
			FileChannel chOut = fos.getChannel();
	
			long actual;
			// Copies offsets 0 up to the caret minus one: a caret at 30 writes 30 bytes, and a
			// caret at 0 skips the loop and leaves an empty file.
			long ptr = 0;
			long rem = panel.getCaretOffset();
			while (rem != 0) {
				actual = chIn.transferTo(ptr, rem, chOut);
				ptr += actual;
				rem -= actual;
			}
			
			fis.close();
			fos.close();
		} catch (Exception e) {
			logger.error("Unable to save modified copy of the input file", e);
			JOptionPane.showMessageDialog(this, "Unable to save modified copy of the input file: "+f.getPath(), "Error writting file", JOptionPane.ERROR_MESSAGE);
		} finally {
			setCursor(oldCursor);
		}
	}	
	
	// Saves a copy of the open file with the entered bytes inserted at the caret.
	private void insertHex() {
		// A fresh InsertDialog is built for each call, unlike the reused find dialogs.
		InsertDialog insertDialog = new InsertDialog(this);
		
		insertDialog.setLocationRelativeTo(this);
		insertDialog.setVisible(true);
		
		if (!insertDialog.isInsertOn()) return;
		
		byte[] bytesToInsert = insertDialog.getBytes();
		
		// The save chooser appears only after the bytes have been entered.
		int retVal = fileChooser.showSaveDialog(this);
		if(retVal != JFileChooser.APPROVE_OPTION)
			return; 
		File f = fileChooser.getSelectedFile();

		Cursor oldCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		try {
			if (!f.createNewFile()) {
				JOptionPane.showMessageDialog(this, "Unable to create file: "+f.getPath(), "Error writting file", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			FileInputStream fis = new FileInputStream(currentOpenFile);
			FileOutputStream fos = new FileOutputStream(f);
			FileChannel chIn = fis.getChannel();
			FileChannel chOut = fos.getChannel();
	
			long actual;
			long ptr = 0;
			
			// The first part is the original bytes before the caret, the same range that
			// deleteFromCursor writes.
			long rem = panel.getCaretOffset();
			while (rem != 0) {
				actual = chIn.transferTo(ptr, rem, chOut);
				ptr += actual;
				rem -= actual;
			}
			
			// write can store fewer bytes than remain; the buffer's position advances with each
			// write, so the loop resumes where the last write stopped.
			ByteBuffer newBytes = ByteBuffer.wrap(bytesToInsert);
			rem = bytesToInsert.length;
			while (rem != 0) {
				actual = chOut.write(newBytes);
				rem -= actual;
			}
			
			// transferTo reads at the explicit position ptr, so ptr is reset to the caret for the
			// tail. With 100 bytes, the caret at 30 and 3 inserted bytes, the result is 30 + 3 +
			// 70 = 103 bytes.
			ptr = panel.getCaretOffset();
			rem = panel.getTotalSize() - panel.getCaretOffset();
			while (rem != 0) {
				actual = chIn.transferTo(ptr, rem, chOut);
				ptr += actual;
				rem -= actual;
			}
			
			fis.close();
			fos.close();
		} catch (Exception e) {
			logger.error("Unable to save modified copy of the input file", e);
			JOptionPane.showMessageDialog(this, "Unable to save modified copy of the input file: "+f.getPath(), "Error writting file", JOptionPane.ERROR_MESSAGE);
		} finally {
			setCursor(oldCursor);
		}
	}
		
	
	/**
	 * Matches the command strings set in constructMenus; an unknown command falls through and does
	 * nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("open")) {
			openFile();										
		} else if (e.getActionCommand().equals("close")) {
			closeFile();
		} else if (e.getActionCommand().equals("exit")) {
			// Ends the JVM at once, without closing the open file first.
			System.exit(0);
		} else if (e.getActionCommand().equals("findText")) {
			findText();
		} else if (e.getActionCommand().equals("findHex")) {
			findHex();
		} else if (e.getActionCommand().equals("deleteupto")) {
			deleteUpToCursor();
		} else if (e.getActionCommand().equals("deletefrom")) {
			deleteFromCursor();
		} else if (e.getActionCommand().equals("inserthex")) {
			insertHex();
		} else if (e.getActionCommand().equals("contents")) {
			JOptionPane.showMessageDialog(this, "File: Open a file to view its bytes in hex and as text, Close it, or Exit.\n"
					+ "Edit: Find Text or Find Hex (pairs of hex digits), forwards or backwards from the caret.\n"
					+ "Tools: Delete up to / from Cursor and Insert Hex write a changed copy under a new name;\n"
					+ "the open file is left unchanged.\n"
					+ "Keys: the arrows and Page Up/Down move the caret, a click on a hex digit or character\n"
					+ "places it, the mouse wheel scrolls, and F3 repeats the last search.", "HexEd help", JOptionPane.INFORMATION_MESSAGE);
		} else if (e.getActionCommand().equals("about")) {
			JOptionPane.showMessageDialog(this, "HexEd by Example Soft.\nVersion: 0.0.1", "About", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Registered by the constructor; these four callbacks only log at debug level.
	 */
	public void componentHidden(ComponentEvent e) {
		if (logger.isDebugEnabled())
			logger.debug("Component has been hidden");
	}

	public void componentMoved(ComponentEvent e) {
		if (logger.isDebugEnabled())
			logger.debug("Component has been moved");
	}

	public void componentResized(ComponentEvent e) {
		if (logger.isDebugEnabled())
			logger.debug("Component has been resized");
	}

	public void componentShown(ComponentEvent e) {
		if (logger.isDebugEnabled())
			logger.debug("Component has been shown");
	}
	
	/**
	 * Formats bytes as unsigned two-digit lowercase hex inside brackets. Adding 256 maps negative
	 * bytes to 128..255, and a zero is prepended below 16, so {10, -1} gives "[0a,ff]". An empty
	 * array gives "[]", and a null array throws NullPointerException at bytes.length.
	 */
	public static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder("[");
		
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i];
			if (b < 0) b += 256;
			if (i != 0) {
				sb.append(',');
			}
			if (b < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(b));
		}
		
		sb.append("]");
		
		return sb.toString();
	}
}
