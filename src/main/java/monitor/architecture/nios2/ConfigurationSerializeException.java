package monitor.architecture.nios2;

/**
 * A project configuration that cannot be loaded or saved.
 */
public class ConfigurationSerializeException extends Exception {
	public ConfigurationSerializeException(String message) {
		super(message);
	}
}
