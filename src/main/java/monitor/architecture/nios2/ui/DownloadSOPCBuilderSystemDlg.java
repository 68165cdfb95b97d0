package monitor.architecture.nios2.ui;

import java.awt.Cursor;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import monitor.architecture.nios2.Nios2;

/**
 * The Download SOPC Builder System dialog: downloads a SOF file (the project's by default) onto
 * the board through the project's cable and reports the result.
 */
public class DownloadSOPCBuilderSystemDlg extends JDialog {
	private static final String TITLE = "Download SOPC Builder System";

	private final Nios2 arch;
	private final FileField sofField = new FileField(null, SystemPanel.SOF_FILES, "sof");

	/**
	 * Builds the dialog for the architecture's project.
	 */
	public DownloadSOPCBuilderSystemDlg(JFrame owner, boolean modal, Nios2 arch) {
		super(owner, TITLE, modal);
		this.arch = arch;
		String sof = arch.getSystemConfig().getSOFFileName();
		sofField.setText(sof == null ? "" : sof);
		JPanel fields = new JPanel(new GridBagLayout());
		ProjectDialog.addRow(fields, "SOF file:", sofField, sofField.browse);
		JButton download = new JButton("Download");
		JButton close = new JButton("Close");
		download.addActionListener(e -> download());
		close.addActionListener(e -> dispose());
		ProjectDialog.layOut(this, fields, download, close);
	}

	/**
	 * Shows the dialog until it is closed.
	 */
	public void showDialog() {
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/**
	 * Downloads the chosen file; closes the dialog after a success.
	 */
	private void download() {
		Cursor cursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		boolean downloaded = arch.downloadSOFFile(sofField.getText().trim(), "jtag");
		setCursor(cursor);
		if (downloaded) {
			JOptionPane.showMessageDialog(this, "The system has been downloaded onto the board.",
				TITLE + " - Done", JOptionPane.INFORMATION_MESSAGE);
			dispose();
		} else {
			JOptionPane.showMessageDialog(this, "The system could not be downloaded onto the board."
				+ " The Info & Errors window shows the Programmer's messages.", TITLE + " - Failed", JOptionPane.ERROR_MESSAGE);
		}
	}
}
