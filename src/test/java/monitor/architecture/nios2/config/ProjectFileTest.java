/*
 * Opens, saves and reopens copies of the demo project through the File menu and checks the configs
 * the Nios2 architecture then holds. Each test copies the demo files into a new temporary folder,
 * so saving never touches the resources. The window title shows the state: the program base name
 * alone with no project, " - file" once one is open, and a trailing * after a change. The
 * recent-projects test points user.home at a temporary folder so the list is read from there at
 * startup and written back on exit.
 */
package monitor.architecture.nios2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import monitor.Main;
import monitor.UiDriver;
import monitor.architecture.generic.Devices;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.NDevices;
import monitor.architecture.nios2.Nios2;
import monitor.ui.MainFrame;
import monitor.ui.UIManager;

/** The project file jobs: Open Project, Save Project, Open Recent Project. */
public class ProjectFileTest {
	private static Nios2 arch() {
		return (Nios2) UIManager.getInstance().getArchitecture();
	}

	/** The title of a blank project: the program's base name. */
	private static String blank() {
		// Taken from the UI strings, so the expected titles follow whatever base name the
		// architecture uses.
		return arch().getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME);
	}

	/** Copies the demo project to a new folder and returns that folder. */
	private static Path copyProject() throws Exception {
		Path from = Paths.get(ProjectFileTest.class.getResource("/project/demo.ncf").toURI()).getParent();
		Path dir = Files.createTempDirectory("project");
		// Only the project file, its PTF and its SREC are copied.
		for (String name : new String[] { "demo.ncf", "system.ptf", "demo.srec" }) {
			Files.copy(from.resolve(name), dir.resolve(name));
		}
		return dir;
	}

	private static Path write(Path dir, String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text);
	}

	/** Opens a project file through File > Open Project. */
	private static void open(MainFrame frame, Path file) throws Exception {
		UiDriver.click(frame, "File", "Open Project...");
		UiDriver.chooseFile(UiDriver.waitForDialog("Open"), file.toFile());
	}

	private static void waitForTitle(MainFrame frame, String title) throws Exception {
		UiDriver.waitFor("title " + title, () -> frame.getTitle().equals(title));
	}

	/** Changes the open demo project's settings as the settings dialog does, then saves it. */
	private static void changeAndSave(MainFrame frame, Runnable change) throws Exception {
		// The change runs on the event thread and the title is refreshed as the settings dialog
		// would do; the * then confirms that the change registered before saving.
		UiDriver.onEdt(() -> {
			change.run();
			arch().getUserInterface().updateMainTitle();
			return null;
		});
		waitForTitle(frame, blank() + " - demo.ncf*");
		UiDriver.click(frame, "File", "Save Project");
		waitForTitle(frame, blank() + " - demo.ncf");
	}

	private static List<String> names(List<? extends Devices.Device> devices) {
		List<String> names = new ArrayList<String>();
		// Device names in list order.
		devices.forEach(device -> names.add(device.name));
		return names;
	}

	@Test
	public void openProjectLoadsItsSystemAndRefusesBrokenFiles() throws Exception {
		MainFrame frame = UiDriver.start();
		Path dir = copyProject();
		open(frame, dir.resolve("demo.ncf"));
		waitForTitle(frame, blank() + " - demo.ncf");
		SystemConfig sys = arch().getSystemConfig();
		// Values loaded from demo.ncf and system.ptf, with the SREC path made absolute under the
		// folder.
		assertEquals(List.of("cpu", "USB-Blaster [USB-0]", "jtag_uart", "onchip_memory/s1", "onchip_memory/s1"),
				List.of(sys.getCPUDevice(), sys.getCable(), sys.getTerminalDevice(), sys.getTextMemoryDevice(),
						sys.getDataMemoryDevice()));
		assertEquals(0x800, sys.getDataMemoryStartOffset());
		assertEquals(dir.resolve("demo.srec").toString(), arch().getProgramConfig().getSRECFileName());
		NDevices devices = arch().getDevices();
		NDevices.CPUDevice cpu = devices.getCPUDevices().get(0);
		// Reset vector, exception vector and JTAG hub instance ID of the first CPU.
		assertEquals(List.of("cpu", 0L, 0x20L, 0), List.of(cpu.name, cpu.resetVectorAddress,
				cpu.exceptionVectorAddress, cpu.JTAGHubInstanceID));
		assertEquals(List.of("onchip_memory/s1", "sdram/s1"), names(devices.getMemoryDevices()));
		assertEquals(List.of("jtag_uart", "leds"), names(devices.getNonMemoryAddressableDevices()));

		String ncf = Files.readString(dir.resolve("demo.ncf"));
		// The broken cases are a PTF opened as a project, a wrong root tag, a project file given
		// as PTF, a missing PTF, a renamed system element, a bad offset and a bad program type.
		// Each must show an Open project error and leave no project: title alone, both configs
		// null.
		for (Path broken : new Path[] { dir.resolve("system.ptf"),
				write(dir, "other.ncf", ncf.replace("nios2_config", "config")),
				write(dir, "bad_ptf.ncf", ncf.replace("system.ptf", "demo.ncf")),
				write(dir, "no_ptf.ncf", ncf.replace("system.ptf", "missing.ptf")),
				write(dir, "no_system.ncf", ncf.replace("system>", "sys>")),
				write(dir, "bad_offset.ncf", ncf.replace("0x800", "x")),
				write(dir, "bad_type.ncf", ncf.replace("SREC<", "S<")) }) {
			open(frame, broken);
			UiDriver.answer(UiDriver.waitForDialog("Open project"), JOptionPane.OK_OPTION);
			waitForTitle(frame, blank());
			assertNull(arch().getSystemConfig(), broken.toString());
			assertNull(arch().getProgramConfig());
		}
	}

	@Test
	public void saveProjectWritesRelativePathsAndClearsTheChangeMark() throws Exception {
		MainFrame frame = UiDriver.start();
		Path dir = copyProject();
		Path ncf = dir.resolve("demo.ncf");
		open(frame, ncf);
		waitForTitle(frame, blank() + " - demo.ncf");
		// The first save changes only the system config and the second only the program config;
		// each waits for the * to appear and then clear.
		changeAndSave(frame, () -> {
			SystemConfig sys = new SystemConfig(arch().getSystemConfig());
			sys.setCable("USB-Blaster [USB-1]");
			sys.setTerminalDevice(null);
			sys.setTextMemoryStartOffset(0x100);
			arch().setSystemConfig(sys);
		});
		changeAndSave(frame, () -> {
			ProgramConfig prog = new ProgramConfig(arch().getProgramConfig());
			prog.setProgramType(ProgramType.ASSEMBLY);
			prog.setSourceFiles(new String[] { dir.resolve("src/main.s").toString() });
			arch().setProgramConfig(prog);
		});
		String saved = Files.readString(ncf);
		// Saved paths are relative to the project folder, and the folder's absolute path appears
		// nowhere.
		assertTrue(saved.contains("<ptf_file>system.ptf</ptf_file>"), saved);
		assertTrue(saved.contains("<source_file>src/main.s</source_file>"), saved);
		assertFalse(saved.contains(dir.toString()), saved);

		SystemConfig before = arch().getSystemConfig();
		open(frame, ncf);
		// Waiting for a new SystemConfig object keeps the check from reading the one loaded before
		// the reopen.
		UiDriver.waitFor("reopen", () -> arch().getSystemConfig() != before && !arch().hasConfigChanged());
		SystemConfig sys = arch().getSystemConfig();
		// Relative paths resolve back to absolute paths under the folder.
		assertEquals(List.of("USB-Blaster [USB-1]", 0x100L, dir.resolve("system.ptf").toString()),
				List.of(sys.getCable(), sys.getTextMemoryStartOffset(), sys.getSystemPTF().getFileName()));
		assertNull(sys.getTerminalDevice());
		assertEquals(List.of(dir.resolve("src/main.s").toString()), List.of(arch().getProgramConfig().getSourceFiles()));
	}

	@Test
	public void openRecentProjectKeepsTheProjectsAcrossRuns() throws Exception {
		Path dir = copyProject();
		Path gone = dir.resolve("gone.ncf");
		Path demo = dir.resolve("demo.ncf");
		Path other = write(dir, "other.ncf", Files.readString(demo));
		Path home = Files.createTempDirectory("home");
		// One path per line, with a file that does not exist listed first.
		write(Files.createDirectories(home.resolve(".monitor")), "recentFiles.dat", gone + "\n" + demo + "\n");
		System.setProperty("user.home", home.toString());
		// Main.start reads the list at startup, and the menu keeps the file's order.
		MainFrame frame = UiDriver.onEdt(() -> Main.start(new String[0]));
		assertEquals(List.of(gone.toString(), demo.toString()), recent(frame));

		UiDriver.click(frame, "File", "Open Recent Project", demo.toString());
		waitForTitle(frame, blank() + " - demo.ncf");
		UiDriver.click(frame, "File", "Open Recent Project", gone.toString());
		// Opening the missing recent file shows an error and leaves no project open.
		UiDriver.answer(UiDriver.waitForDialog("Open project"), JOptionPane.OK_OPTION);
		waitForTitle(frame, blank());
		open(frame, other);
		waitForTitle(frame, blank() + " - other.ncf");
		// The newly opened project goes first, and gone is no longer listed after its failed open.
		assertEquals(List.of(other.toString(), demo.toString()), recent(frame));

		UiDriver.onEdt(() -> {
			for (WindowListener listener : frame.getWindowListeners()) {
				frame.removeWindowListener(listener);
			}
			return null;
		});
		UiDriver.click(frame, "File", "Exit");
		// Exit writes the list back in menu order.
		UiDriver.waitFor("exit", () -> !frame.isDisplayable());
		assertEquals(List.of(other.toString(), demo.toString()),
				Files.readAllLines(home.resolve(".monitor/recentFiles.dat")));
	}

	private static List<String> recent(MainFrame frame) throws Exception {
		return UiDriver.onEdt(() -> {
			List<String> items = new ArrayList<String>();
			JMenu menu = (JMenu) UiDriver.menuItem(frame, "File", "Open Recent Project");
			for (int i = 0; i < menu.getItemCount(); i++) {
				items.add(menu.getItem(i).getText());
			}
			return items;
		});
	}
}
