/*
 * Runs the Nios II debugger against two projects that the setup builds in a temporary folder: one
 * loads a prebuilt SREC of sample instructions and one assembles a small source file. Each test
 * opens its project and starts a session through the menus with session(). It then drives the
 * session through further menu items with act(), or by calling the debugger directly. The tests
 * check step-over, disassembly, symbol and source lookup, load warnings and the expression
 * evaluator. All tests share one main window, and each new session ends whatever session an
 * earlier test left running.
 */
package monitor.architecture.nios2.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import monitor.UiDriver;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.SourceCode.SourceLine;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.ui.MainFrame;
import monitor.ui.MessageWindow;
import monitor.ui.UIManager;

/** Disassembly, symbols, source lines and expressions in a debug session. */
public class DebugInfoTest {
	/**
	 * Main window shared by every test, started once in the setup.
	 */
	private static MainFrame frame;

	private static Path dir;

	@BeforeAll
	static void writeProjects() throws Exception {
		frame = UiDriver.start();
		Path from = Paths.get(DebugInfoTest.class.getResource("/project/session.ncf").toURI()).getParent();
		// Temporary folder that holds both derived projects; session() resolves project names
		// against it.
		dir = Files.createTempDirectory("debuginfo");
		for (String name : new String[] { "instructions.srec", "system.ptf" }) {
			Files.copy(from.resolve(name), dir.resolve(name));
		}
		String ncf = Files.readString(from.resolve("session.ncf"));
		// ops.ncf is the resource project pointed at the instruction SREC instead of its own SREC.
		Files.writeString(dir.resolve("ops.ncf"), ncf.replace("session.srec", "instructions.srec"));
		// The (?s) flag lets the match span lines, so everything from the program type to the end
		// of the program element is replaced by an assembly program built from main.s.
		Files.writeString(dir.resolve("asm.ncf"), ncf.replaceFirst("(?s)<type>.*</program>",
				"<type>ASSEMBLY</type><source_files><source_file>main.s</source_file></source_files></program>"));
		// With _start at address 0, the three nops fill 4 to 0xc and loop lands at 0x10, the
		// address the tests expect for it.
		Files.writeString(dir.resolve("main.s"), "\t.global _start\n\t.text\n_start:\t.word 0x100\n"
				+ "\tnop\n\tnop\n\tnop\nloop:\tbr loop\n");
	}

	private static NDebugger debugger() {
		return (NDebugger) UIManager.getInstance().getArchitecture().getDebugger();
	}

	private static BigInteger hex(long value) {
		return BigInteger.valueOf(value);
	}

	private static MessageWindow info() {
		return (MessageWindow) UIManager.getInstance().getComponentFactory().getComponent("info_and_errors");
	}

	/** Opens a project and starts a session on it with an Actions item. */
	private static NDebugger session(String project, String item) throws Exception {
		NDebugger old = debugger();
		UiDriver.click(frame, "File", "Open Project...");
		// Opening a project while a session runs raises an end-session prompt, which must be
		// confirmed before the file chooser shows.
		if (old != null && old.isInSession()) {
			UiDriver.answer(UiDriver.waitForDialog("End current"), JOptionPane.YES_OPTION);
		}
		UiDriver.chooseFile(UiDriver.waitForDialog("Open"), dir.resolve(project).toFile());
		UiDriver.waitFor(item, () -> UiDriver.menuItem(frame, "Actions", item).isEnabled());
		UiDriver.click(frame, "Actions", item);
		// Waiting for a new debugger instance as well as the paused title keeps the previous
		// session from satisfying the wait.
		UiDriver.waitFor("session", () -> debugger() != old && frame.getTitle().endsWith("[Paused]"));
		return debugger();
	}

	/** Chooses an Actions item and waits until the session pauses with the PC at an address. */
	private static void act(String item, long pc) throws Exception {
		UiDriver.waitFor(item, () -> UiDriver.menuItem(frame, "Actions", item).isEnabled());
		UiDriver.click(frame, "Actions", item);
		// Register 32 is read as the PC; requiring both the paused title and the expected PC keeps
		// an earlier pause from passing.
		UiDriver.waitFor(item + " to " + pc, () -> frame.getTitle().endsWith("[Paused]")
				&& hex(pc).equals(debugger().getRegisters().getValue(32)));
	}

	@Test
	public void stepOverSubroutineContinuesPastACallAndStepsOtherwise() throws Exception {
		NDebugger debugger = session("ops.ncf", "Load");
		// The word at 0 decodes as call 0x10 (see the disassembly test), so stepping over it runs
		// the subroutine and stops at the next word, 4.
		act("Step Over Subroutine", 4);
		InstructionBreakpoint breakpoint = new InstructionBreakpoint(debugger.getBreakpoints(), hex(0x20), null);
		debugger.getBreakpoints().add(breakpoint);
		debugger.setBreakpointEnabledState(breakpoint, true);
		act("Restart", 0);
		act("Continue", 0x20);
		// The word at 0x20 is flushd, not a call, so stepping over it is a plain single step to
		// 0x24.
		act("Step Over Subroutine", 0x24);
		assertEquals(List.of(hex(4), hex(0x20), hex(0x20)), debugger.getTrace().getAddresses());
	}

	@Test
	public void disassemblyDecodesEachFormatPseudoFormAndData() throws Exception {
		NDebugger debugger = session("ops.ncf", "Load");
		List<String> decoded = new ArrayList<String>();
		List<BigInteger> targets = new ArrayList<BigInteger>();
		// The loop covers 0x54 / 4 = 21 words, one for each expected string.
		for (long address = 0; address < 0x54; address += 4) {
			Instruction instruction = debugger.getDisassembler().disassemble(hex(address));
			decoded.add(instruction.toString());
			targets.add(instruction.getTargetAddress());
		}
		assertEquals(List.of("call 0x00000010", "nop", "jmpi 0x00000040", "addi sp, sp, -4", "movi r2, 2",
				"mov r2, r3", "andi r2, r2, 0x7f", "ldw r2, -8(sp)", "flushd 0(r2)", "bne r2, r3, 0x00000020",
				"br 0x00000030", "sub r4, r5, r6", "slli r2, r2, 2", "rdctl r2, ienable", "wrctl status, r2",
				"callr r2", "ret", "break", "custom 0, r2, c2, r3", ".word 0xffffffff", ".word 0x0000003a"),
				decoded);
		// The call, jump and branch words carry a target, while the nop at 4 gives null.
		assertEquals(Arrays.asList(hex(0x10), null, hex(0x40), hex(0x20), hex(0x30)),
				Arrays.asList(targets.get(0), targets.get(1), targets.get(2), targets.get(9), targets.get(10)));
	}

	@Test
	public void loadImportsSymbolsAndSourceLinesOrWarnsWithoutAnElf() throws Exception {
		NDebugger debugger = session("asm.ncf", "Compile & Load");
		// A compiled session resolves symbols in both directions and maps addresses to source
		// lines.
		assertEquals(hex(0x10), debugger.getSymbols().getAddress("loop"));
		assertEquals("loop", debugger.getSymbols().getSymbol(hex(0x10)));
		SourceLine line = debugger.getSourceCode().getSourceLine(hex(0x10));
		assertEquals(List.of("main.s", 7, "loop:\tbr loop"),
				List.of(new File(line.fileName).getName(), line.lineNumber, line.text));
		JTable table = UiDriver.find((Container) UIManager.getInstance().getComponentFactory()
				.getComponent("disassembly"), JTable.class);
		// Row 0 is the word 0x100 at _start, shown as a call to 0x10 with the symbol of its target
		// appended.
		UiDriver.waitFor("call shown", () -> table.getRowCount() > 0
				&& String.valueOf(table.getValueAt(0, 3)).matches("call +0x00000010 <loop>"));

		UiDriver.onEdt(() -> {
			// Clearing the info window first ensures the warnings checked below come from the next
			// load.
			info().getTextPane().setText("");
			return null;
		});
		// ops.ncf loads only an SREC, so the session still starts but reports neither symbols nor
		// source lines.
		assertTrue(session("ops.ncf", "Load").isInSession());
		UiDriver.waitFor("warnings", () -> info().getTextPane().getText().contains("WARNING: No symbols loaded.")
				&& info().getTextPane().getText().contains("WARNING: No source code loaded."));
	}

	@Test
	public void expressionsReadTheSessionAndRunUntilStepsUntilTheyHold() throws Exception {
		NDebugger debugger = session("asm.ncf", "Compile & Load");
		// Runs until the expression holds, with the symbol loop resolving to 0x10.
		debugger.runUntilExec(new Expression("pc == loop"));
		assertEquals(hex(0x10), debugger.getRegisters().getValue(32));
		ExpressionEvaluator evaluator = debugger.getExpressionEvaluator();
		// mem32[_start] reads the word 0x100 and pc * 2 adds 0x20; the 16-bit read at 4 and the
		// byte at 1 supply the rest of 0x895b.
		assertEquals(hex(0x895b), evaluator.evaluate(new Expression("mem32[_start] + mem16[4] + mem8[1] + pc * 2")));
		// An unknown name does not throw here: the PC ends at 0x14 and the error message goes to
		// the info window.
		debugger.runUntilExec(new Expression("pc == nosuch"));
		assertEquals(hex(0x14), debugger.getRegisters().getValue(32));
		UiDriver.waitFor("error", () -> info().getTextPane().getText().contains("Unknown name 'nosuch'."));
	}

	@Test
	public void expressionOperatorsFollowCPrecedenceOnUnsigned32BitValues() throws Exception {
		ExpressionEvaluator evaluator = session("ops.ncf", "Load").getExpressionEvaluator();
		List<String> results = new ArrayList<String>();
		// Worked cases: 1 << 2 + 1 is 1 << 3 = 8 because + binds tighter; 6 & 3 ^ 1 | 8 is (2 ^ 1)
		// | 8 = 0xb; 1 || 1 && 0 is 1 || 0 = 1.
		for (String text : new String[] { "(1 + 2) * 3 - 10 / 3 % 2", "1 << 2 + 1", "6 & 3 ^ 1 | 8",
				"1 < 2 == 2 > 1", "1 || 1 && 0", "-1", "~0x0F", "!7 + !0", "0 - 1 > 1", "0xffffffff + 2",
				"-8 >> 1", "1 << 32", "7 / 0", "1 +", "(1 2)", "2 # 3", "sp + nosuch" }) {
			// Results are kept as hex text, and a failure adds its exception message instead, so
			// errors are checked in the same list.
			try {
				results.add(evaluator.evaluate(new Expression(text)).toString(16));
			} catch (DebuggerException e) {
				results.add(e.getMessage());
			}
		}
		// Values wrap at 32 bits and compare unsigned: -1 is 0xffffffff, 0 - 1 > 1 holds,
		// 0xffffffff + 2 is 1, -8 >> 1 shifts in a zero to give 0x7ffffffc, and 1 << 32 is 0.
		assertEquals(List.of("8", "8", "b", "1", "1", "ffffffff", "fffffff0", "1", "1", "1", "7ffffffc", "0",
				"Division by zero.", "Syntax error: the expression ends too soon.",
				"Syntax error: ')' expected at position 4.", "Syntax error: unexpected '#' at position 3.",
				"Unknown name 'nosuch'."), results);
	}
}
