package monitor.architecture.nios2.ui;

import javax.swing.JDialog;
import javax.swing.JFrame;

import monitor.architecture.nios2.Nios2;

/**
 * The New Project wizard.
 */
public class NewProjectWizard extends JDialog {
	public enum DlgAction { OK, CANCEL }

	// TODO issue 4
	public NewProjectWizard(JFrame owner, boolean modal, Nios2 arch) {
		super(owner, modal);
	}

	public DlgAction showDialog() {
		return DlgAction.CANCEL;
	}

	public String getProjectDirectory() {
		return null;
	}

	public String getProjectName() {
		return null;
	}
}
