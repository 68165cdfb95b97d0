package monitor.architecture.nios2;

/**
 * A project configuration that cannot be loaded or saved.
 */
public class ConfigurationSerializeException extends Exception {
	/**
	 * Creates the exception with a message that says what went wrong.
	 */
	public ConfigurationSerializeException(String message) {
		super(message);
	}
}
