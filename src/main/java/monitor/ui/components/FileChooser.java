package monitor.ui.components;

import javax.swing.JFileChooser;

/**
 * The file chooser of the program's dialogs.
 */
public class FileChooser extends JFileChooser
{
	public FileChooser()
	{
		super();
	}
}
