package monitor.architecture.nios2.ui;

import javax.swing.JDialog;
import javax.swing.JFrame;

import monitor.architecture.nios2.Nios2;

/**
 * The Download SOPC Builder System dialog.
 */
public class DownloadSOPCBuilderSystemDlg extends JDialog {
	// TODO issue 4
	public DownloadSOPCBuilderSystemDlg(JFrame owner, boolean modal, Nios2 arch) {
		super(owner, modal);
	}

	public void showDialog() {
	}
}
