package monitor.architecture.nios2.config;

/**
 * The kinds of Nios II programs.
 */
public enum ProgramType {
	ASSEMBLY, C, BSP, ELF, SREC
}
