package monitor.architecture.nios2.ui;

import javax.swing.JDialog;
import javax.swing.JFrame;

import monitor.architecture.nios2.Nios2;

/**
 * The System and Program Settings dialog.
 */
public class ProjectSettingsDlg extends JDialog {
	public enum DlgAction { OK, CANCEL }

	// TODO issue 4
	public ProjectSettingsDlg(JFrame owner, boolean modal, Nios2 arch, Object eventId) {
		super(owner, modal);
	}

	public DlgAction showDialog() {
		return DlgAction.CANCEL;
	}
}
