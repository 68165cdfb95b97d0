package monitor.architecture.nios2.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.nios2.Nios2;

/**
 * The names of the download cables, read from Quartus's jtagconfig the first time they are asked
 * for and kept until {@link #refresh()}.
 */
public class CachedCableStrings {
	/** A cable line of jtagconfig, "1) USB-Blaster [USB-0]"; group 1 is the cable name. */
	private static final Pattern CABLE_LINE = Pattern.compile("\\s*\\d+\\)\\s+(.+?)\\s*");

	private final Nios2 arch;

	private String[] cables;

	/**
	 * Keeps the cable names of the architecture's Quartus installation.
	 */
	public CachedCableStrings(Nios2 arch) {
		this.arch = arch;
	}

	/**
	 * Returns the names of the cables that jtagconfig lists.
	 */
	public String[] getCableStrings() {
		if (cables == null) {
			refresh();
		}
		return cables;
	}

	/**
	 * Runs jtagconfig again and keeps the cable names it lists (none if it cannot run).
	 */
	public void refresh() {
		List<String> names = new ArrayList<String>();
		try {
			Process process = arch.executeCommand(new String[] {
				arch.getQuartusInstallDir() + File.separator + "bin" + File.separator + "jtagconfig"
			}).start();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					Matcher matcher = CABLE_LINE.matcher(line);
					if (matcher.matches()) {
						names.add(matcher.group(1));
					}
				}
			}
		} catch (IOException e) {
			Logger.error("Error running jtagconfig. (" + e + ")");
		}
		cables = names.toArray(new String[names.size()]);
	}
}
