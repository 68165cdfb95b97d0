/*
 * Runs Actions > Compile and Regenerate Device Drivers (BSP) for assembly, C, BSP and ELF programs
 * on a copy of the demo system, checking the files produced and the colours of build messages.
 * open writes the given sources and a project file into a new temporary folder and opens it in a
 * fresh frame. run clears the message pane, picks the menu item, and waits either for a message or
 * for the Compilation errors dialog. colour reads back the style of the last message starting with
 * a text.
 */
package monitor.architecture.nios2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

import monitor.UiDriver;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.ui.MainFrame;
import monitor.ui.MessageWindow;
import monitor.ui.UIManager;

/** Actions > Compile for each program type, and Actions > Regenerate Device Drivers (BSP). */
public class CompileTest {
	/**
	 * Colours the build log uses for errors and plain messages; they are compared with the
	 * foreground of each message's first character.
	 */
	private static final Color RED = Nios2.BUILD_ERROR_COLOR;
	private static final Color BLACK = Nios2.BUILD_MESSAGE_COLOR;
	private MainFrame frame;
	private Path dir;
	private JTextPane pane;

	/** Opens a new project of the demo system with the given program and source files (name, text). */
	private void open(String program, String... files) throws Exception {
		frame = UiDriver.start();
		Path from = Paths.get(getClass().getResource("/project/demo.ncf").toURI()).getParent();
		dir = Files.createTempDirectory("compile");
		Files.copy(from.resolve("system.ptf"), dir.resolve("system.ptf"));
		Files.copy(from.resolve("system.sopcinfo"), dir.resolve("system.sopcinfo"));
		// files alternates name and text, so i steps by two and files[i + 1] is the text of
		// files[i].
		for (int i = 0; i < files.length; i += 2) {
			Files.writeString(dir.resolve(files[i]), files[i + 1]);
		}
		// replace changes every >0x0< to >0x100< (the text memory offset the assembly test relies
		// on), and the regex swaps the whole program section for the given one.
		Files.writeString(dir.resolve("p.ncf"), Files.readString(from.resolve("demo.ncf"))
				.replace(">0x0<", ">0x100<").replaceFirst("(?s)<type>.*</program>", program + "</program>"));
		UiDriver.click(frame, "File", "Open Project...");
		UiDriver.chooseFile(UiDriver.waitForDialog("Open"), dir.resolve("p.ncf").toFile());
		// A title ending in p.ncf confirms that the project opened.
		UiDriver.waitFor("project", () -> frame.getTitle().endsWith("p.ncf"));
		pane = ((MessageWindow) UIManager.getInstance().getDockable(NUserInterface.COMP_INFO_ERRORS_NAME)).getTextPane();
	}

	private static String program(String type, String files) {
		return "<type>" + type + "</type><source_files><source_file>"
				+ files.replace(" ", "</source_file><source_file>") + "</source_file></source_files>";
	}

	/** Clears the messages, chooses an Actions item and waits for a message (or the errors dialog). */
	private void run(String item, String last) throws Exception {
		// Waits until the item is enabled, since a previous build may still be running.
		UiDriver.waitFor(item, () -> UiDriver.menuItem(frame, "Actions", item).isEnabled());
		// Clearing first keeps a wait on last from matching text left by an earlier run.
		UiDriver.onEdt(() -> { pane.setText(""); return null; });
		UiDriver.click(frame, "Actions", item);
		if (last == null) {
			// A null last means the build must fail: the Compilation errors dialog is awaited and
			// dismissed.
			UiDriver.answer(UiDriver.waitForDialog("Compilation errors"), JOptionPane.OK_OPTION);
		} else {
			UiDriver.waitFor(last, () -> text().contains(last));
		}
	}

	private String text() {
		return pane.getText();
	}

	/** The colour of the last message that starts with the given text (null if none). */
	private Color colour(String start) throws Exception {
		return UiDriver.onEdt(() -> {
			StyledDocument doc = pane.getStyledDocument();
			// Searching for a newline plus start matches only at a line start, and lastIndexOf
			// takes the latest; at + 1 skips the newline. A message at the very start of the pane
			// has no newline before it and gives null.
			int at = doc.getText(0, doc.getLength()).lastIndexOf("\n" + start);
			return at < 0 ? null : StyleConstants.getForeground(doc.getCharacterElement(at + 1).getAttributes());
		});
	}

	private static ProgramConfig programConfig() {
		return ((Nios2) UIManager.getInstance().getArchitecture()).getProgramConfig();
	}

	@Test
	public void compileAssemblyProgram() throws Exception {
		open(program("ASSEMBLY", "main.s more.s"), "main.s",
				"\t.include \"nios_macros.s\"\n\t.global _start\n_start:\t.word 0x11223344\n\tmovia r2, next\n",
				"more.s", "\t.global next\nnext:\t.word next\n\tret\n");
		run("Compile", "SREC generated at");
		Path elf = dir.resolve("main.elf");
		Path srec = dir.resolve("main.srec");
		// The ELF and SREC are written into the project folder as main.elf and main.srec.
		assertEquals(List.of(elf.toString(), srec.toString()),
				List.of(programConfig().getELFFileName(), programConfig().getSRECFileName()));
		// The linker command line uses the command colour, and both result lines use the plain
		// message colour.
		assertEquals(List.of(Nios2.BUILD_COMMAND_COLOR, BLACK, BLACK), List.of(colour("'nios2-elf-ld'"),
				colour("ELF generated at " + elf + "."), colour("SREC generated at " + srec + ".")));
		// The words of both sources at the text memory's start plus its offset 0x100 (movia from
		// nios_macros.s is two instructions): next is 0x10C.
		assertTrue(Files.readString(srec).contains("S31500000100443322113A8801003A8801000C010000"));
	}

	@Test
	public void compileAssemblyProgramReportsAnUnknownMnemonicAndAMissingStartSymbol() throws Exception {
		// The start symbol begin is appended after the source files; the first compile fails on
		// the unknown opcode, and after the fix the link succeeds but warns that begin is missing.
		open(program("ASSEMBLY", "main.s") + "<start_symbol>begin</start_symbol>", "main.s", "_start:\n\tmove r2, r3\n");
		run("Compile", null);
		assertEquals(RED, colour(dir.resolve("main.s") + ":2: Error: unknown opcode `move'"));
		assertEquals(RED, colour("Compilation stopped."));
		// A failed compile leaves no ELF behind.
		assertFalse(Files.exists(dir.resolve("main.elf")));

		Files.writeString(dir.resolve("main.s"), "_start:\n\tmov r2, r3\n");
		run("Compile", "SREC generated at");
		assertEquals(Nios2.BUILD_WARNING_COLOR,
				colour("nios2-elf-ld: warning: cannot find entry symbol begin; defaulting to 00000100"));
	}

	@Test
	public void compileCProgram() throws Exception {
		open(program("C", "main.c"), "main.c", "int main(void)\n{\n\treturn 0;\n}\n");
		run("Compile", "SREC generated at");
		// The rest of the line from the gcc command on, which is the command line itself.
		String command = text().substring(text().indexOf("'nios2-elf-gcc'")).split("\n")[0];
		// Flags derived from the system: hardware multiply without divide, the JTAG UART base as a
		// define, and that driver's source file.
		for (String part : new String[] { "'-mhw-mul' '-mno-hw-div'", "'-D_JTAG_UART_BASE=0x00101000'",
				"/lib/jtag_uart.c'" }) {
			assertTrue(command.contains(part), part);
		}

		Files.writeString(dir.resolve("main.c"), "int main(void)\n{\n\treturn 0\n}\n");
		run("Compile", null);
		assertEquals(RED, colour(dir.resolve("main.c") + ":3:"), text());

		// A lone ";" in the flags reaches gcc as an argument; it does not end the shell command.
		programConfig().setLinkerFlags("-lm ; -lc");
		run("Compile", null);
		// gcc reports ";" itself as an error, and no shell complaint appears.
		assertTrue(text().contains("error: ;:") && !text().contains("command not found"), text());
	}

	@Test
	public void compileBspProgramGeneratesTheBspWhenNeeded() throws Exception {
		open(program("BSP", "main.c"), "main.c",
				"#include \"system.h\"\nint main(void)\n{\n\t*(volatile int *) LEDS_BASE = 1;\n\treturn 0;\n}\n");
		String generating = "Generating board support package (BSP)...";
		// The first compile generates the BSP, and an unchanged second one skips it; appending a
		// newline to system.sopcinfo or deleting the hash file in BSP brings generation back.
		run("Compile", "SREC generated at");
		assertTrue(text().contains(generating) && text().contains("ELF generated at " + dir.resolve("main.elf")));
		run("Compile", "SREC generated at");
		assertFalse(text().contains(generating));
		Files.writeString(dir.resolve("system.sopcinfo"), "\n", StandardOpenOption.APPEND);
		run("Compile", "SREC generated at");
		assertTrue(text().contains(generating));
		Files.delete(dir.resolve("BSP").resolve(Nios2.BSP_HASH_FILENAME));
		run("Compile", "SREC generated at");
		assertTrue(text().contains(generating));

		// The explicit action always generates; without system.sopcinfo it reports an error in
		// red.
		run("Regenerate Device Drivers (BSP)", "Generating board support package (BSP) complete.");
		Files.delete(dir.resolve("system.sopcinfo"));
		run("Regenerate Device Drivers (BSP)", "ERROR: Cannot find the .sopcinfo file");
		assertEquals(RED, colour("ERROR: Cannot find the .sopcinfo file"));
	}

	@Test
	public void compileElfProgramOnlyMakesTheSrec() throws Exception {
		// The project names given.elf directly, whose text describes the format, entry 256 and one
		// four-byte .text section at 256.
		open("<type>ELF</type><elf_file>given.elf</elf_file>", "given.elf", "{\"format\": \"elf32-littlenios2\", "
				+ "\"entry\": 256, \"symbols\": [], \"lines\": [], \"sections\": [{\"name\": \".text\", \"addr\": 256, \"data\": \"3a880100\"}]}");
		run("Compile", "SREC generated at");
		// The SREC must match these three records line by line.
		assertEquals(List.of("S00D0000676976656E2E73726563FE", "S309000001003A88010032", "S70500000100F9"),
				Files.readAllLines(dir.resolve("given.srec")));
		// Splitting on the command prefix gives one more piece than there are commands, so exactly
		// one command ran.
		assertEquals(1, text().split("'nios2-elf-").length - 1, text());
	}
}
