package monitor.architecture.nios2.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import monitor.misc.FileExtensionFilter;
import monitor.ui.components.FileChooser;

/**
 * A file name field of the project dialogs, with a Browse button that chooses the file.
 */
class FileField extends JTextField {
	/** The button that shows the file chooser; the dialog lays it out beside the field. */
	final JButton browse = new JButton("Browse...");

	/**
	 * @param chosen
	 *           run after a file was chosen, or null.
	 * @param description
	 *           the chooser's filter description.
	 * @param extensions
	 *           the files' extensions; none chooses folders.
	 */
	FileField(Runnable chosen, String description, String... extensions) {
		super(30);
		browse.addActionListener(e -> {
			File[] files = choose(this, getText(), false, description, extensions);
			if (files.length > 0) {
				setText(files[0].getPath());
				if (chosen != null) {
					chosen.run();
				}
			}
		});
	}

	/**
	 * Enables or disables the field with its button.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		browse.setEnabled(enabled);
	}

	/**
	 * Shows a file chooser that starts at a file name and returns the chosen files (none when
	 * cancelled). With no extensions it chooses folders.
	 */
	static File[] choose(Component parent, String start, boolean multi, String description, String... extensions) {
		FileChooser chooser = new FileChooser();
		if (start.length() > 0) {
			chooser.setSelectedFile(new File(start));
		}
		if (extensions.length == 0) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else {
			chooser.setFileFilter(new FileExtensionFilter(description, extensions));
		}
		chooser.setMultiSelectionEnabled(multi);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return new File[0];
		}
		File[] files = chooser.getSelectedFiles();
		return files.length > 0 ? files : new File[] { chooser.getSelectedFile() };
	}
}
