package monitor.architecture.nios2.config;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import monitor.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The sample programs of the program's installation folder, read from its samples.xml: a list of
 * <code>sample</code> elements with the attributes <code>name</code>, <code>type</code> (a
 * {@link ProgramType} name) and <code>start_symbol</code>, each holding
 * <code>source_file</code> elements with paths relative to the file's folder.
 */
public class SamplesStore {
	private final List<Sample> samples = new ArrayList<Sample>();

	/**
	 * Reads the samples of a samples.xml file; an absent file gives no samples.
	 */
	public SamplesStore(String xmlFile) {
		File file = new File(xmlFile);
		if (!file.isFile()) {
			return;
		}
		try {
			Path folder = file.getAbsoluteFile().getParentFile().toPath();
			NodeList sampleNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getElementsByTagName("sample");
			for (int i = 0; i < sampleNodes.getLength(); i++) {
				Element sample = (Element) sampleNodes.item(i);
				NodeList sourceNodes = sample.getElementsByTagName("source_file");
				String[] sources = new String[sourceNodes.getLength()];
				for (int j = 0; j < sources.length; j++) {
					sources[j] = folder.resolve(sourceNodes.item(j).getTextContent().trim()).normalize().toString();
				}
				samples.add(new Sample(sample.getAttribute("name"), ProgramType.valueOf(sample.getAttribute("type")),
					sample.getAttribute("start_symbol"), sources));
			}
		} catch (Exception e) {
			Logger.error("Error reading the sample programs " + xmlFile + ". (" + e + ")");
		}
	}

	/**
	 * Returns the samples in the file's order.
	 */
	public List<Sample> getSamples() {
		return samples;
	}

	/**
	 * A sample program.
	 */
	public static class Sample {
		/** The name shown to the user. */
		public final String name;
		/** The kind of program. */
		public final ProgramType type;
		/** The symbol the program starts at. */
		public final String startSymbol;
		/** The absolute names of the source files. */
		public final String[] sourceFiles;

		/**
		 * A sample of a name, program type, start symbol and source files.
		 */
		public Sample(String name, ProgramType type, String startSymbol, String[] sourceFiles) {
			this.name = name;
			this.type = type;
			this.startSymbol = startSymbol;
			this.sourceFiles = sourceFiles;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
