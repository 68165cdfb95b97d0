/*
 * Drives each debug-session item of the Actions menu against the SREC project that the setup
 * copies into a temporary folder. The tests check the target's memory, PC, registers, trace,
 * breakpoints and terminal through the NDebugger that each session creates. Sessions start through
 * start(), which ends any running session and waits for the paused state. A test that opens
 * another project reopens session.ncf before it ends, so later tests find that project loaded.
 * servers() counts the processes under this JVM that run the GDB server, so tests can check that
 * the server exits with its session.
 */
package monitor.architecture.nios2.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import monitor.UiDriver;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.nios2.Nios2;
import monitor.ui.MainFrame;
import monitor.ui.MessageWindow;
import monitor.ui.UIManager;

/** The debug session jobs of the Actions menu, on the GDB server and terminal stand-ins. */
public class SessionTest {
	/**
	 * Start address of the SREC program; Load and Restart put the PC here.
	 */
	private static final BigInteger START = hex(0x100);

	private static MainFrame frame;

	private static Path dir;

	private static BigInteger hex(long value) {
		return BigInteger.valueOf(value);
	}

	@BeforeAll
	static void openProject() throws Exception {
		frame = UiDriver.start();
		Path from = Paths.get(SessionTest.class.getResource("/project/session.ncf").toURI()).getParent();
		dir = Files.createTempDirectory("session");
		for (String name : new String[] { "session.ncf", "session.srec", "system.ptf" }) {
			Files.copy(from.resolve(name), dir.resolve(name));
		}
		open("session.ncf");
	}

	/** Opens a project through File > Open Project, ending a running session. */
	private static void open(String project) throws Exception {
		// Read before the menu click, because whether the prompt appears depends on a session
		// already running.
		boolean inSession = debugger() != null && debugger().isInSession();
		choose("File", "Open Project...");
		endSessionPrompt(inSession);
		UiDriver.chooseFile(UiDriver.waitForDialog("Open"), dir.resolve(project).toFile());
		// The window title ends with the project file name once the project has opened.
		UiDriver.waitFor("project", () -> frame.getTitle().endsWith(project));
	}

	private static void endSessionPrompt(boolean inSession) throws Exception {
		if (inSession) {
			UiDriver.answer(UiDriver.waitForDialog("End current"), JOptionPane.YES_OPTION);
		}
	}

	private static NDebugger debugger() {
		return (NDebugger) UIManager.getInstance().getArchitecture().getDebugger();
	}

	private static BigInteger pc() {
		// In this register numbering, register 32 holds the PC.
		return debugger().getRegisters().getValue(32);
	}

	private static String messages(String window) {
		return ((MessageWindow) UIManager.getInstance().getComponentFactory().getComponent(window))
				.getTextPane().getText();
	}

	/** Chooses a menu item once it is enabled. */
	private static void choose(String... path) throws Exception {
		// Waiting until the item is enabled keeps the click from landing on a disabled item, which
		// would do nothing.
		UiDriver.waitFor(String.join(" > ", path), () -> UiDriver.menuItem(frame, path).isEnabled());
		UiDriver.click(frame, path);
	}

	private static boolean enabled(String item) {
		return UiDriver.menuItem(frame, "Actions", item).isEnabled();
	}

	/** Waits until the session is paused with a condition holding. */
	private static void waitPaused(String what, java.util.function.BooleanSupplier condition) throws Exception {
		// Requiring Single Step to be enabled as well as the paused title waits for the menus to
		// catch up with the session state.
		UiDriver.waitFor(what, () -> enabled("Single Step") && frame.getTitle().endsWith("[Paused]")
				&& condition.getAsBoolean());
	}

	/** Starts a session through an Actions item, ending the running one. */
	private static NDebugger start(String item) throws Exception {
		NDebugger old = debugger();
		choose("Actions", item);
		endSessionPrompt(old != null && old.isInSession());
		// A changed debugger instance marks the new session, so an old session that is still
		// paused cannot satisfy the wait.
		waitPaused(item, () -> debugger() != old);
		return debugger();
	}

	private static long servers() {
		// Counts all descendant processes, not just direct children, whose command line names the
		// GDB server; a process without a readable command line does not count.
		return ProcessHandle.current().descendants()
				.filter(p -> p.info().commandLine().orElse("").contains("nios2-gdb-server")).count();
	}

	@Test
	public void loadWritesTheSrecAndSetsThePcOrFailsWithoutIt() throws Exception {
		NDebugger debugger = start("Load");
		// Memory is little-endian: the two words at START read back as 0x44332211 and 0x88776655.
		assertEquals(List.of(hex(0x44332211), hex(0x88776655L)), List.of(debugger.readMemoryValues(START, 2, 4)));
		assertEquals(hex(0xADDE), debugger.readMemoryValues(hex(0x400), 1, 2)[0]);
		assertEquals(START, pc());
		// The gdb window shows the server's own output.
		UiDriver.waitFor("server lines", () -> messages("gdb").contains("Listening on port"));

		Path srec = dir.resolve("session.srec");
		// Moving the SREC aside makes the next Load fail.
		Path kept = Files.move(srec, dir.resolve("kept"));
		choose("Actions", "Load");
		// The session started earlier in this test is still running, so ending it is confirmed
		// first.
		endSessionPrompt(true);
		UiDriver.answer(UiDriver.waitForDialog("Loading errors"), JOptionPane.OK_OPTION);
		// A failed load leaves neither a debugger nor a server behind.
		assertNull(debugger());
		assertEquals(0, servers());
		// Restores the file and reopens the project for later tests.
		Files.move(kept, srec);
		open("session.ncf");
	}

	@Test
	public void compileAndLoadBuildsTheProgramAndLoadsIt() throws Exception {
		// The zero word puts _start at 4, so a PC of 4 shows that the session starts at the start
		// symbol.
		Files.writeString(dir.resolve("main.s"), "\t.global _start\n\t.word 0\n_start:\t.word 0x11223344\n");
		Files.writeString(dir.resolve("asm.ncf"), Files.readString(dir.resolve("session.ncf")).replaceFirst(
				"(?s)<type>.*</program>", "<type>ASSEMBLY</type><source_files><source_file>main.s"
						+ "</source_file></source_files></program>"));
		open("asm.ncf");
		NDebugger debugger = start("Compile & Load");
		assertEquals(hex(4), pc());
		assertEquals(hex(0x11223344), debugger.readMemoryValues(hex(4), 1, 4)[0]);
		open("session.ncf");
	}

	@Test
	public void connectToSystemStartsASessionWithoutLoading() throws Exception {
		open("session.ncf");
		NDebugger debugger = start("Connect to System");
		// Connecting loads nothing, so both the memory at START and the PC read zero.
		assertEquals(BigInteger.ZERO, debugger.readMemoryValues(START, 1, 4)[0]);
		assertEquals(BigInteger.ZERO, pc());
		assertFalse(UiDriver.onEdt(() -> enabled("Reset System")));

		// Closing the end-session prompt keeps the session and opens nothing.
		choose("File", "Open Project...");
		UiDriver.answer(UiDriver.waitForDialog("End current"), JOptionPane.CLOSED_OPTION);
		// Checked on the event thread, so the session flag and the dialog state are read in one
		// pass.
		assertTrue(UiDriver.onEdt(() -> debugger.isInSession() && Arrays.stream(Window.getWindows())
				.noneMatch(window -> window instanceof JDialog && window.isShowing())));
	}

	@Test
	public void singleStepAdvancesThePcAndFlagsItChanged() throws Exception {
		NDebugger debugger = start("Load");
		// The listener may run off the test thread, so the list is synchronized.
		List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
		// The listener is added after start() has returned paused, so it sees only the two status
		// changes of the step.
		debugger.addStatusListener((d, status) -> statuses.add(status));
		choose("Actions", "Single Step");
		waitPaused("step", () -> statuses.contains("Paused"));
		assertEquals(List.of("Running", "Paused"), statuses);
		assertEquals(hex(0x104), pc());
		// Only the PC moved: register 32 is flagged as changed and ra, register 31, is not.
		assertTrue(debugger.getRegisters().isChanged(32));
		assertFalse(debugger.getRegisters().isChanged(31));
		// The trace holds the address the step started from.
		assertEquals(List.of(START), debugger.getTrace().getAddresses());
	}

	@Test
	public void continueStopsAtAnEnabledBreakpointOrOnStop() throws Exception {
		NDebugger debugger = start("Load");
		Breakpoints breakpoints = debugger.getBreakpoints();
		InstructionBreakpoint breakpoint = new InstructionBreakpoint(breakpoints, hex(0x2000), null);
		breakpoints.add(breakpoint);
		debugger.setBreakpointEnabledState(breakpoint, true);
		choose("Actions", "Continue");
		// 0x2000 carries an enabled breakpoint, so Continue from START stops there.
		waitPaused("breakpoint", () -> messages("info_and_errors").contains("Breakpoint hit at 0x2000."));
		assertEquals(hex(0x2000), pc());

		choose("Actions", "Continue");
		choose("Actions", "Stop");
		// The stop message names the PC in upper-case hex.
		waitPaused("stop", () -> messages("info_and_errors").contains("stopped by the user at 0x"
				+ pc().toString(16).toUpperCase() + "."));
		// The trace ends up holding the breakpoint address and the address where Stop paused.
		assertEquals(List.of(hex(0x2000), pc()), debugger.getTrace().getAddresses());

		// Each of these addresses is refused when the breakpoint is built, before it could be
		// added.
		for (long address : new long[] { 0x2002, 0x101010, 0x4000 }) {
			assertThrows(BreakpointAddressException.class,
					() -> new InstructionBreakpoint(breakpoints, hex(address), null));
		}
	}

	@Test
	public void restartGoesBackToTheStartAndResetToTheResetVector() throws Exception {
		start("Load");
		choose("Actions", "Single Step");
		// 0x104 is one instruction past START.
		waitPaused("step", () -> pc().equals(hex(0x104)));
		choose("Actions", "Restart");
		waitPaused("restart", () -> pc().equals(START));
		choose("Actions", "Reset System");
		// Reset System goes to address 0, not to the program start.
		waitPaused("reset", () -> pc().equals(BigInteger.ZERO));
	}

	@Test
	public void disconnectEndsTheServerAndReconnectKeepsTheBreakpoints() throws Exception {
		NDebugger debugger = start("Load");
		InstructionBreakpoint breakpoint = new InstructionBreakpoint(debugger.getBreakpoints(), hex(0x800), null);
		debugger.getBreakpoints().add(breakpoint);
		debugger.setBreakpointEnabledState(breakpoint, true);
		// The server runs during the session and is gone once Disconnect finishes.
		assertTrue(servers() > 0);
		choose("Actions", "Disconnect");
		UiDriver.waitFor("disconnect", () -> !debugger.isInSession() && enabled("Reconnect"));
		assertEquals(0, servers());

		choose("Actions", "Reconnect");
		// The same NDebugger instance returns to a session; no new debugger is created.
		waitPaused("reconnect", () -> debugger.isInSession());
		// After reconnecting, the PC is back at START, and the breakpoint set before Disconnect
		// still stops Continue at 0x800.
		assertEquals(START, pc());
		choose("Actions", "Continue");
		waitPaused("breakpoint", () -> pc().equals(hex(0x800)));
	}

	@Test
	public void registersMemoryAndTerminalWorkThroughTheSession() throws Exception {
		NDebugger debugger = start("Load");
		debugger.writeMemoryValues(hex(0x300), new BigInteger[] { hex(0x11223344) }, 4);
		// Little-endian: the word 0x11223344 written at 0x300 reads back as the bytes 44, 33, 22,
		// 11.
		assertEquals(List.of(hex(0x44), hex(0x33), hex(0x22), hex(0x11)),
				List.of(debugger.readMemoryValues(hex(0x300), 4, 1)));
		debugger.writeMemoryValues(hex(0x302), new BigInteger[] { hex(0xBEEF) }, 2);
		debugger.writeMemoryValues(hex(0x300), new BigInteger[] { hex(0xAA) }, 1);
		// The half-word replaces bytes 2 and 3 and the byte replaces byte 0, leaving 0x33 at byte
		// 1, which gives 0xBEEF33AA.
		assertEquals(hex(0xBEEF33AAL), debugger.readMemoryValues(hex(0x300), 1, 4)[0]);
		Registers registers = debugger.getRegisters();
		registers.setValue(2, hex(0x12345678));
		// The raw p2 reply gives register 2 in target byte order, so the value written above comes
		// back byte-reversed.
		assertEquals("78563412", debugger.sendRawCommand("p2"));
		// Refreshing rereads all registers, so the cached value checked next reflects the register
		// write.
		registers.refreshAllValues();
		// Register 31 is named ra and register 38 is named cpuid.
		assertEquals(List.of(hex(0x12345678), "ra", "cpuid"),
				List.of(registers.getValue(2), registers.getName(31), registers.getName(38)));

		Terminal terminal = debugger.getTerminal();
		// A StringBuffer is used because the listener may append from another thread while the
		// test reads.
		StringBuffer output = new StringBuffer();
		terminal.addListener((t, text) -> output.append(text));
		terminal.send("echo me");
		UiDriver.waitFor("echo", () -> output.toString().contains("echo me"));
		choose("Actions", "Disconnect");
		// Disconnecting also stops the terminal.
		UiDriver.waitFor("terminal end", () -> !terminal.isRunning());
	}
}
