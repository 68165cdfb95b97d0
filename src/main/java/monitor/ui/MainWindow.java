package monitor.ui;

import java.awt.Cursor;

import javax.swing.JFrame;

/**
 * The main window of the program.
 */
public interface MainWindow
{
	JFrame getFrame();
	
	Cursor getCursor();
	
	void setCursor(Cursor cursor);
	
	/**
	 * Sets the text of the title bar.
	 */
	void setTitleText(String text);
}
