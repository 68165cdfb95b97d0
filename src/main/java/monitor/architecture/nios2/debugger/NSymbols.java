package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramConfig;

/**
 * The symbols of the program, as <code>nios2-elf-nm -n</code> lists them from
 * its ELF file.
 */
public class NSymbols extends Symbols {
	private final Nios2 nios2;

	/**
	 * @param nios2
	 *            the architecture whose program the symbols are of.
	 */
	public NSymbols(Nios2 nios2) {
		this.nios2 = nios2;
	}

	/**
	 * Imports the symbols from the program's ELF file.
	 *
	 * @return <code>false</code> if there is no ELF file or it has no
	 *         symbols.
	 */
	public boolean importSymbols() {
		clear();
		List<String> lines = runOnELF(nios2, "nios2-elf-nm", "-n");
		if (lines == null) {
			return false;
		}
		// each line: address, type, name, e.g. "00000000 T _start"
		for (String line : lines) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 3 && parts[0].matches("[0-9a-fA-F]+")) {
				addSymbol(parts[2], new BigInteger(parts[0], 16));
			}
		}
		return !getSymbols().isEmpty();
	}

	/**
	 * Runs a tool on the program's ELF file.
	 *
	 * @param tool
	 *            the tool and its options; the ELF file name is added.
	 * @return the lines the tool printed, or <code>null</code> if there is no
	 *         ELF file or the tool cannot run.
	 */
	static List<String> runOnELF(Nios2 nios2, String... tool) {
		ProgramConfig config = nios2.getProgramConfig();
		String elf = config != null ? config.getELFFileName() : null;
		if (!Util.isFile(elf)) {
			return null;
		}
		String[] command = Arrays.copyOf(tool, tool.length + 1);
		command[tool.length] = elf;
		try {
			Process process = nios2.executeCommand(command).start();
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(process.getInputStream()))) {
				return in.lines().collect(Collectors.toList());
			}
		} catch (IOException | UncheckedIOException e) {
			Logger.error("Error running " + tool[0] + ". (" + e + ")");
			return null;
		}
	}
}
