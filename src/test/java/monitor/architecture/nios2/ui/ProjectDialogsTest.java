/*
 * Drives the project dialogs through the menus of one running main window that all tests share:
 * the New Project wizard, the System and Program Settings dialogs and the SOPC Builder download
 * dialog. Help > Tutorial is run separately in a child JVM. Most tests first build a project with
 * createProject() in a fresh temporary folder, then check what the dialogs wrote into the
 * architecture's configuration. Components are found by the text of the JLabel that names them,
 * and Swing state is read and written through UiDriver.onEdt. Buttons are clicked with
 * invokeLater, so a modal dialog they open cannot block the test thread, which then waits for that
 * dialog by title.
 */
package monitor.architecture.nios2.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import monitor.UiDriver;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.ui.MainFrame;
import monitor.ui.UIManager;

/**
 * New Project, System and Program Settings, Download SOPC Builder System and Tutorial, each
 * driven through the menus of the running program.
 */
public class ProjectDialogsTest {
	/**
	 * Resolved against the working directory.
	 */
	private static final File PTF = new File("src/test/resources/project/system.ptf");
	private static MainFrame frame;
	/**
	 * The running architecture, read once; tests check the configuration it holds after each
	 * dialog.
	 */
	private static Nios2 arch;

	@BeforeAll
	public static void start() throws Exception {
		frame = UiDriver.start();
		arch = (Nios2) UIManager.getInstance().getArchitecture();
	}

	@Test
	public void newProjectCopiesTheSampleWritesTheProjectAndDownloadsTheSystem() throws Exception {
		File dir = Files.createTempDirectory("new").toFile();
		File sof = write(dir, "system.sof", "sof");
		write(dir, "counter.srec", "S9030000FC");
		// The blank name tests the check on the first page.
		JDialog wizard = wizard(dir, "");
		press(wizard, "Next >");
		// ok() returns the message of the dialog it dismisses, so the error text can be compared
		// directly.
		assertEquals("Enter the project name.", ok(" - Error"));
		set(wizard, "Project name:", "demo");
		press(wizard, "Next >");
		set(wizard, "PTF file:", write(dir, "bad.ptf", "SYSTEM s {").getPath());
		// The PTF written above stops after its first line, so it fails to parse and the wizard
		// stays on the system page.
		press(wizard, "Next >");
		assertTrue(ok(" - Error").contains("does not parse"));
		set(wizard, "PTF file:", PTF.getPath());
		set(wizard, "SOF file:", sof.getPath());
		press(wizard, "Next >");
		select(wizard, "Sample program:", "Counter");
		press(wizard, "Finish");
		// Answering yes to the prompt after Finish leads to the download success dialog checked
		// next.
		UiDriver.answer(UiDriver.waitForDialog(" - Prompt"), JOptionPane.YES_OPTION);
		assertTrue(ok(" - Success").contains("successfully downloaded"));
		// Finishing writes the project file and copies the Counter sample's source beside it.
		assertTrue(new File(dir, "demo.ncf").isFile());
		assertTrue(new File(dir, "counter.s").isFile());
		ProgramConfig program = arch.getProgramConfig();
		// The new program configuration lists the copied source as an assembly program, with an
		// SREC named after it in the same folder.
		assertArrayEquals(new String[] { dir + File.separator + "counter.s" }, program.getSourceFiles());
		assertEquals(ProgramType.ASSEMBLY, program.getProgramType());
		assertEquals(dir + File.separator + "counter.srec", program.getSRECFileName());
		// The system configuration takes its CPU and memory device from system.ptf.
		assertEquals("cpu", arch.getSystemConfig().getCPUDevice());
		assertEquals("onchip_memory/s1", arch.getDevices().getMemoryDevices().get(0).name);
		assertEquals("USB-Blaster [USB-0]", arch.getSystemConfig().getCable());
	}

	@Test
	public void theWizardStartsInTheLastFolderAndAsksBeforeOverwritingAProject() throws Exception {
		// createProject leaves demo.ncf in dir as the current project, so the next wizard starts
		// in that folder and the same name clashes.
		File dir = createProject();
		UiDriver.click(frame, "File", "New Project...");
		JDialog wizard = UiDriver.waitForDialog("New Project");
		assertEquals(dir.getPath(), ((JTextField) field(wizard, "Project folder:")).getText());
		set(wizard, "Project name:", "demo");
		press(wizard, "Next >");
		// Answering No keeps the wizard on the first page, so Next is pressed again to bring the
		// prompt back.
		UiDriver.answer(UiDriver.waitForDialog("Overwrite"), JOptionPane.NO_OPTION);
		press(wizard, "Next >");
		UiDriver.answer(UiDriver.waitForDialog("Overwrite"), JOptionPane.YES_OPTION);
		press(wizard, "Next >");
		// Past the overwrite prompt the system page is reached, and an empty PTF field is refused
		// there.
		assertEquals("Choose the PTF file of the system.", ok(" - Error"));
		press(wizard, "< Back");
		set(wizard, "Project folder:", "");
		press(wizard, "Next >");
		assertEquals("Choose the project folder.", ok(" - Error"));
		press(wizard, "Cancel");
		UiDriver.waitFor("the wizard to close", () -> !wizard.isShowing());
		// Cancelling keeps the project that was current before the wizard opened.
		assertEquals(dir + File.separator + "demo.ncf", arch.getConfigurationFileName());
	}

	@Test
	public void systemSettingsKeepAChangeAndExtractTheDevicesAgainWhileCancelKeepsNone() throws Exception {
		File dir = createProject();
		// A copy of the PTF with the memory device renamed, used to show that a new PTF extracts
		// the devices again.
		File ram = write(dir, "ram.ptf", Files.readString(PTF.toPath()).replace("onchip_memory", "ram"));
		JDialog settings = settings("System Settings...");
		select(settings, "Terminal device:", "jtag_uart");
		press(settings, "Cancel");
		UiDriver.waitFor("the settings to close", () -> !settings.isShowing());
		// Cancel writes nothing back: there is no terminal device and no unsaved-change mark on
		// the title.
		assertNull(arch.getSystemConfig().getTerminalDevice());
		assertFalse(frame.getTitle().endsWith("*"));
		JDialog changed = settings("System Settings...");
		set(changed, "PTF file:", ram.getPath());
		select(changed, "Terminal device:", "jtag_uart");
		press(changed, "OK");
		// A kept change marks the project as unsaved with a trailing * on the title.
		UiDriver.waitFor("the title's *", () -> frame.getTitle().endsWith("demo.ncf*"));
		assertEquals(ram.getPath(), arch.getSystemConfig().getSystemPTF().getFileName());
		assertEquals("jtag_uart", arch.getSystemConfig().getTerminalDevice());
		// The text memory device follows the renamed memory in the new PTF.
		assertEquals("ram/s1", arch.getSystemConfig().getTextMemoryDevice());
		assertNotNull(arch.getDevices().findMemoryDeviceByName("ram/s1"));
	}

	@Test
	public void programSettingsKeepAChangeEnableTheActionsAndRefuseANonHexOffset() throws Exception {
		File dir = createProject();
		Action compile = UIManager.getInstance().getEventAction(UserInterface.EVENT_PROG_COMPILE);
		Action load = UIManager.getInstance().getEventAction(UserInterface.EVENT_PROG_LOAD);
		Action compileLoad = UIManager.getInstance().getEventAction(UserInterface.EVENT_PROG_COMPILE_LOAD);
		// The project from createProject enables compiling but not a plain Load.
		assertTrue(compile.isEnabled() && compileLoad.isEnabled() && !load.isEnabled());
		File srec = write(dir, "demo.srec", "S9030000FC");
		JDialog settings = settings("Program Settings...");
		select(settings, "Program type:", "SREC");
		set(settings, "Program file:", srec.getPath());
		set(settings, "Data offset (hex):", "0x800");
		press(settings, "OK");
		// The 0x prefix is refused because the field takes bare hex digits.
		assertEquals("The offset 0x800 is not a hexadecimal number.", ok(" - Error"));
		set(settings, "Data offset (hex):", "800");
		set(settings, "Start symbol:", "main");
		// With the offset corrected, OK is accepted, and the switch to SREC swaps which actions
		// are enabled.
		press(settings, "OK");
		UiDriver.waitFor("Load", load::isEnabled);
		assertTrue(!compile.isEnabled() && !compileLoad.isEnabled());
		ProgramConfig program = arch.getProgramConfig();
		assertEquals(ProgramType.SREC, program.getProgramType());
		assertEquals(srec.getPath(), program.getSRECFileName());
		assertEquals("main", program.getStartSymbol());
		// The text 800 is read as hexadecimal, so the offset becomes 0x800 = 2048.
		assertEquals(0x800, arch.getSystemConfig().getDataMemoryStartOffset());
	}

	@Test
	public void downloadReportsSuccessAndFailsForAMissingFileOrAnUnlistedCable() throws Exception {
		File dir = createProject();
		File sof = write(dir, "system.sof", "sof");
		// A missing SOF ends in a Failed dialog.
		JDialog download = download(new File(dir, "missing.sof"));
		ok(" - Failed");
		set(download, "SOF file:", sof.getPath());
		press(download, "Download");
		ok(" - Done");
		UiDriver.waitFor("the dialog to close", () -> !download.isShowing());
		// The cable is changed on the event thread, to a name the download refuses as unlisted.
		UiDriver.onEdt(() -> {
			arch.getSystemConfig().setCable("USB-Blaster [USB-1]");
			return null;
		});
		// The valid SOF now fails because of the cable alone.
		download(sof);
		ok(" - Failed");
	}

	@Test
	public void tutorialOpensThroughGnomeOpenOrShowsAnErrorWithoutAnOpener() throws Exception {
		Path bin = Files.createTempDirectory("bin");
		Path opened = bin.resolve("opened");
		// A script named xdg-open in a temporary folder records the argument it is launched with
		// in the file opened.
		write(bin.toFile(), "xdg-open", "#!/bin/sh\necho \"$1\" > " + opened + "\n").setExecutable(true);
		// The temporary folder comes first on PATH, so its xdg-open is found before any other;
		// stubs/bin and the inherited PATH follow.
		run(bin + File.pathSeparator + new File("stubs/bin").getAbsolutePath() + File.pathSeparator
				+ System.getenv("PATH"));
		UiDriver.waitFor("the opener", () -> Files.exists(opened));
		// The recorded argument must be the tutorial PDF under the program's root, and both paths
		// are compared after canonicalizing.
		assertEquals(new File(arch.getMonitorProgramRootDir(), "tutorial/tutorial.pdf").getCanonicalFile(),
				new File(Files.readString(opened).trim()).getCanonicalFile());
		// With PATH reduced to the temporary folder, the child waits for a dialog whose title
		// contains Nios II and prints its message, which must report the launch error.
		assertTrue(run(bin.toString(), "Nios II").contains("Error launching PDF reader"));
	}

	/**
	 * In a JVM of its own: chooses Help > Tutorial and prints the message of the dialog whose
	 * title contains the argument, if one is given.
	 */
	public static void main(String[] args) throws Exception {
		// Starts a main window of its own, as the child process that run() launches.
		UiDriver.click(UiDriver.start(), "Help", "Tutorial");
		UiDriver.onEdt(() -> null);
		if (args.length > 0) {
			System.out.println(UiDriver.answer(UiDriver.waitForDialog(args[0]), JOptionPane.OK_OPTION));
		}
		// Exits explicitly, because the Swing event thread would otherwise keep the JVM running.
		System.exit(0);
	}

	private static String run(String path, String... args) throws Exception {
		// Reruns this class's main in a new JVM that uses the same Java installation and class
		// path, with args appended.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ProjectDialogsTest.class.getName());
		builder.command().addAll(List.of(args));
		// Only PATH is replaced; the rest of the environment is inherited from this process.
		builder.environment().put("PATH", path);
		Process process = builder.redirectErrorStream(true).start();
		// stderr is merged into stdout, and the output is read to its end before waiting, so the
		// child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		// A nonzero exit fails the test, with the child's output as the message.
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	private static File createProject() throws Exception {
		File dir = Files.createTempDirectory("project").toFile();
		// Accepts every default past the name and the PTF page, so the project uses system.ptf.
		JDialog wizard = wizard(dir, "demo");
		press(wizard, "Next >");
		set(wizard, "PTF file:", PTF.getPath());
		press(wizard, "Next >");
		press(wizard, "Finish");
		UiDriver.waitFor("the new project", () -> !wizard.isShowing());
		return dir;
	}

	private static JDialog wizard(File dir, String name) throws Exception {
		// Read before the click: an unsaved project makes New Project ask to save first, and the
		// answer No means nothing is written.
		boolean changed = arch.hasConfigChanged();
		UiDriver.click(frame, "File", "New Project...");
		if (changed) {
			UiDriver.answer(UiDriver.waitForDialog("Save project changes"), JOptionPane.NO_OPTION);
		}
		JDialog wizard = UiDriver.waitForDialog("New Project");
		set(wizard, "Project folder:", dir.getPath());
		set(wizard, "Project name:", name);
		return wizard;
	}

	private static JDialog settings(String item) throws Exception {
		UiDriver.click(frame, "Settings", item);
		return UiDriver.waitForDialog("Project Settings");
	}

	private static JDialog download(File sof) throws Exception {
		UiDriver.click(frame, "Actions", "Download SOPC Builder System...");
		JDialog download = UiDriver.waitForDialog("Download SOPC Builder System");
		set(download, "SOF file:", sof.getPath());
		press(download, "Download");
		return download;
	}

	private static File write(File dir, String name, String text) throws Exception {
		return Files.writeString(new File(dir, name).toPath(), text).toFile();
	}

	private static String ok(String title) throws Exception {
		return UiDriver.answer(UiDriver.waitForDialog(title), JOptionPane.OK_OPTION);
	}

	private static void set(Container container, String label, String text) throws Exception {
		// The field is found and set on the event thread, where Swing state is meant to be
		// touched.
		JTextField field = field(container, label);
		UiDriver.onEdt(() -> {
			field.setText(text);
			return null;
		});
	}

	private static void select(Container container, String label, String item) throws Exception {
		JComboBox<?> box = field(container, label);
		UiDriver.onEdt(() -> {
			for (int i = 0; i < box.getItemCount(); i++) {
				// Matches on display text: if several items match, the last one stays selected,
				// and if none match, the selection is left as it was.
				if (box.getItemAt(i).toString().equals(item)) {
					box.setSelectedIndex(i);
				}
			}
			return null;
		});
	}

	/**
	 * Clicks a button without waiting for what it shows.
	 */
	private static void press(Container container, String text) throws Exception {
		// Searched on the event thread by exact button text.
		JButton button = UiDriver.onEdt(() -> (JButton) find(container,
				c -> c instanceof JButton && text.equals(((JButton) c).getText())));
		// invokeLater returns at once, so a modal dialog opened by the click does not block this
		// thread; callers then wait for that dialog by title.
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Returns the component that a label names.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(Container container, String label) throws Exception {
		// Looks up the label by its exact text and returns the component set with setLabelFor,
		// cast to whatever type the caller expects.
		return UiDriver.onEdt(() -> (T) ((JLabel) find(container,
				c -> c instanceof JLabel && label.equals(((JLabel) c).getText()))).getLabelFor());
	}

	private static Component find(Container container, Predicate<Component> test) {
		// Depth-first in component order, so the first match wins; returns null when nothing
		// matches.
		for (Component child : container.getComponents()) {
			Component found = test.test(child) ? child
					: child instanceof Container ? find((Container) child, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
