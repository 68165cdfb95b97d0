package monitor.architecture.nios2.config;

import monitor.architecture.nios2.Nios2;

/**
 * The names of the download cables, read once from Quartus's jtagconfig.
 */
public class CachedCableStrings {
	private final Nios2 arch;

	public CachedCableStrings(Nios2 arch) {
		this.arch = arch;
	}

	// TODO issue 4
	public String[] getCableStrings() {
		return new String[0];
	}

	public void refresh() {
	}
}
