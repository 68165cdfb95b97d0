package monitor.architecture.nios2.ui;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * The System and Program Settings dialog: edits copies of the project's configurations in a
 * System and a Program tab; OK sets them on the architecture and extracts the devices again,
 * Cancel changes nothing.
 */
public class ProjectSettingsDlg extends ProjectDialog {
	/**
	 * @param eventId
	 *           NUserInterface.EVENT_CONFIG_PROGRAM opens the Program tab, any other event the
	 *           System tab.
	 */
	public ProjectSettingsDlg(JFrame owner, boolean modal, Nios2 arch, Object eventId) {
		super(owner, modal, arch, "Project Settings", new SystemConfig(arch.getSystemConfig()),
			arch.getProgramConfig() == null ? new ProgramConfig() : new ProgramConfig(arch.getProgramConfig()), null);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("System", systemPanel);
		tabs.addTab("Program", programPanel);
		tabs.setSelectedIndex(eventId == NUserInterface.EVENT_CONFIG_PROGRAM ? 1 : 0);
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(e -> finish(null));
		cancel.addActionListener(e -> dispose());
		ProjectDialog.layOut(this, tabs, ok, cancel);
	}
}
