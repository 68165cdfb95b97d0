package monitor.architecture.nios2.ui;

import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * The New Project wizard: the project's folder and name, then its system, then its program (or a
 * sample program, whose sources are copied into the project folder). Finish sets the new
 * configurations and devices on the architecture; the caller saves the project.
 */
public class NewProjectWizard extends ProjectDialog {
	/** The persistent property that keeps the last project folder. */
	private static final String FOLDER_PROPERTY = "new_project_folder";

	private final UserInterface ui;
	private final FileField folderField = new FileField(null, null);
	private final JTextField nameField = new JTextField(20);
	private final CardLayout cards = new CardLayout();
	private final JPanel pages = new JPanel(cards);
	private final JButton backButton = new JButton("< Back");
	private final JButton nextButton = new JButton("Next >");
	private final JButton finishButton = new JButton("Finish");
	private int page;

	/**
	 * Builds the wizard for a new project of the architecture.
	 */
	public NewProjectWizard(JFrame owner, boolean modal, Nios2 arch) {
		super(owner, modal, arch, "New Project", new SystemConfig(), new ProgramConfig(), arch.getSamplesStore());
		ui = arch.getUserInterface();
		JPanel project = new JPanel(new GridBagLayout());
		project.setBorder(BorderFactory.createTitledBorder("Project"));
		ProjectDialog.addRow(project, "Project folder:", folderField, folderField.browse);
		ProjectDialog.addRow(project, "Project name:", nameField, null);
		String folder = ui.getPersistentProperty(FOLDER_PROPERTY);
		folderField.setText(folder == null ? "" : folder);
		systemPanel.setBorder(BorderFactory.createTitledBorder("System"));
		programPanel.setBorder(BorderFactory.createTitledBorder("Program"));
		pages.add(project, "0");
		pages.add(systemPanel, "1");
		pages.add(programPanel, "2");

		JButton cancelButton = new JButton("Cancel");
		backButton.addActionListener(e -> showPage(page - 1));
		nextButton.addActionListener(e -> {
			if (page == 0 ? acceptProject() : systemPanel.apply(sysConfig)) {
				showPage(page + 1);
			}
		});
		finishButton.addActionListener(e -> {
			if (new File(getProjectDirectory()).isDirectory() || new File(getProjectDirectory()).mkdirs()) {
				finish(getProjectDirectory());
			} else {
				ProjectDialog.refuse(this, "The folder " + getProjectDirectory() + " could not be created.");
			}
		});
		cancelButton.addActionListener(e -> dispose());
		ProjectDialog.layOut(this, pages, backButton, nextButton, finishButton, cancelButton);
		showPage(0);
	}

	/**
	 * Returns the folder of the new project.
	 */
	public String getProjectDirectory() {
		return folderField.getText().trim();
	}

	/**
	 * Returns the name of the new project (its file name without the extension).
	 */
	public String getProjectName() {
		return nameField.getText().trim();
	}

	/**
	 * Starts from a blank configuration, sets the new one and keeps the project folder for the
	 * next wizard.
	 */
	@Override
	protected void commit() {
		arch.newConfig();
		super.commit();
		ui.addPersistentProperty(FOLDER_PROPERTY, getProjectDirectory());
	}

	private void showPage(int newPage) {
		page = newPage;
		cards.show(pages, String.valueOf(page));
		backButton.setEnabled(page > 0);
		nextButton.setEnabled(page < 2);
		finishButton.setEnabled(page == 2);
	}

	/**
	 * Checks the folder and name; an existing project file is overwritten only when the user
	 * confirms.
	 */
	private boolean acceptProject() {
		if (getProjectDirectory().isEmpty()) {
			return ProjectDialog.refuse(this, "Choose the project folder.");
		}
		if (getProjectName().isEmpty()) {
			return ProjectDialog.refuse(this, "Enter the project name.");
		}
		String extension = ((NUserInterface) ui).getConfigFileExtFilters()[0].getFileExtensions()[0];
		return !new File(getProjectDirectory(), getProjectName() + "." + extension).exists()
			|| JOptionPane.showConfirmDialog(this, ui.getString(UserInterface.STR_ASK_BEFORE_OVERWRITE),
				ui.getString(UserInterface.STR_ASK_BEFORE_OVERWRITE_TITLE), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
}
