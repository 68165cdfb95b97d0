package monitor.architecture.nios2.debugger;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.nios2.Nios2;

/**
 * The source lines of the program, as
 * <code>nios2-elf-objdump --dwarf=decodedline</code> maps them from its ELF
 * file, with their text from the source files.
 */
public class NSourceCode extends SourceCode {
	private final Nios2 nios2;

	/**
	 * @param nios2
	 *            the architecture whose program the source lines are of.
	 */
	public NSourceCode(Nios2 nios2) {
		this.nios2 = nios2;
	}

	/**
	 * Imports the line table of the program's ELF file.
	 *
	 * @return <code>false</code> if there is no ELF file or it maps no lines.
	 */
	public boolean importSourceCode() {
		clear();
		List<String> lines = NSymbols.runOnELF(nios2, "nios2-elf-objdump", "--dwarf=decodedline");
		if (lines == null) {
			return false;
		}
		Map<File, List<String>> texts = new HashMap<File, List<String>>();
		File unit = null;
		boolean found = false;
		for (String line : lines) {
			// "CU: <file>:" starts the rows of a compilation unit
			if (line.startsWith("CU: ")) {
				unit = new File(line.substring(4, line.lastIndexOf(':')));
				continue;
			}
			// a row: file name, line number, starting address ("-" ends a sequence)
			String[] parts = line.trim().split("\\s+");
			if (unit == null || parts.length < 3 || !parts[1].matches("\\d+")
					|| !parts[2].matches("(0x)?[0-9a-fA-F]+")) {
				continue;
			}
			File file = new File(parts[0]).isAbsolute() ? new File(parts[0])
					: new File(unit.getParentFile(), parts[0]);
			int number = Integer.parseInt(parts[1]);
			List<String> text = texts.computeIfAbsent(file, NSourceCode::readLines);
			addSourceLine(new BigInteger(parts[2].replaceFirst("^0x", ""), 16),
					new SourceLine(file.getPath(), number,
							text != null && number <= text.size() ? text.get(number - 1) : null));
			found = true;
		}
		return found;
	}

	/** Returns the lines of a file, or <code>null</code> if it cannot be read. */
	private static List<String> readLines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}
}
