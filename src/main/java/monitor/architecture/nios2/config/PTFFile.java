package monitor.architecture.nios2.config;

import java.util.List;

import monitor.misc.Tree;

/**
 * An SOPC Builder system file (.ptf): nested sections and properties.
 */
public class PTFFile {
	// TODO issue 3
	public PTFFile(String fileName) throws ParseException {
		throw new ParseException("Not implemented");
	}

	public String getFileName() {
		return null;
	}

	public Tree<NodeInfo> getTree() {
		return null;
	}

	public Tree.Node<NodeInfo> getSystemNode() {
		return null;
	}

	public String getPropertyAt(String path) {
		throw new IllegalArgumentException(path);
	}

	/**
	 * A section of the file.
	 */
	public static class NodeInfo {
		public String getName() {
			return null;
		}

		public String getPropertyValue(String name) {
			return null;
		}

		public List<Tree.Node<NodeInfo>> getChildNodesOfType(String type) {
			return null;
		}

		public String getPropertyAt(String path) {
			throw new IllegalArgumentException(path);
		}

		public List<Tree.Node<NodeInfo>> getNodeAt(String path) {
			return null;
		}
	}

	/**
	 * A file that does not parse.
	 */
	public static class ParseException extends Exception {
		public ParseException(String message) {
			super(message);
		}
	}
}
