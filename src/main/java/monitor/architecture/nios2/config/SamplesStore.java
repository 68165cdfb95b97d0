package monitor.architecture.nios2.config;

/**
 * The sample programs of the Monitor Program folder (samples.xml).
 */
public class SamplesStore {
	// TODO issue 4
	public SamplesStore(String xmlFile) {
	}
}
