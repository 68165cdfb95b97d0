package monitor.architecture;

/**
 * The byte order of a CPU architecture.
 */
public enum Endianness
{
	LITTLE, BIG
}
