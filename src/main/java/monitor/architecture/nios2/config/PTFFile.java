package monitor.architecture.nios2.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.misc.Tree;

/**
 * An SOPC Builder system file (.ptf): nested sections <code>TYPE [name] { ... }</code> and
 * properties <code>key = "value";</code> (quotes optional, <code>#</code> starts a comment).
 */
public class PTFFile {
	private final String fileName;
	private final Tree<NodeInfo> tree = new Tree<NodeInfo>(new NodeInfo(null, null));
	private String text;
	private int pos;

	/**
	 * Reads and parses a file.
	 * 
	 * @throws ParseException if the file cannot be read, does not parse or has no SYSTEM section.
	 */
	public PTFFile(String fileName) throws ParseException {
		this.fileName = fileName;
		try {
			text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.ISO_8859_1);
		} catch (IOException | RuntimeException e) {
			throw new ParseException("Cannot read " + fileName + " (" + e + ")");
		}
		Tree.Node<NodeInfo> root = tree.getRootNode();
		root.value.node = root;
		parseSections(root);
		text = null;
		if (getSystemNode() == null) {
			throw new ParseException(fileName + " has no SYSTEM section.");
		}
	}

	/**
	 * Returns the name of the parsed file.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Returns the tree whose root node holds the top-level sections.
	 */
	public Tree<NodeInfo> getTree() {
		return tree;
	}

	/**
	 * Returns the first SYSTEM section.
	 */
	public Tree.Node<NodeInfo> getSystemNode() {
		List<Tree.Node<NodeInfo>> systems = tree.getRootNode().value.getChildNodesOfType("SYSTEM");
		return systems.isEmpty() ? null : systems.get(0);
	}

	/**
	 * Returns the property at a path from the root (see {@link NodeInfo#getPropertyAt(String)}).
	 */
	public String getPropertyAt(String path) {
		return tree.getRootNode().value.getPropertyAt(path);
	}

	/**
	 * Parses sections and properties into a node until its closing brace (or the end of the file
	 * for the root).
	 */
	private void parseSections(Tree.Node<NodeInfo> parent) throws ParseException {
		boolean root = parent.getParent() == null;
		for (String word = nextToken(); !"}".equals(word); word = nextToken()) {
			if (word == null) {
				if (root) {
					return;
				}
				throw error("missing '}'");
			}
			if (!isWord(word)) {
				throw error("unexpected '" + word + "'");
			}
			String next = nextToken();
			if ("=".equals(next)) {
				String value = nextToken();
				if (";".equals(value)) {
					value = "";
				} else if (value == null || !(isWord(value) || value.startsWith("\"")) || !";".equals(nextToken())) {
					throw error("bad value of " + word);
				}
				parent.value.properties.put(word, value.startsWith("\"") ? value.substring(1) : value);
				continue;
			}
			String name = null;
			if (next != null && isWord(next)) {
				name = next;
				next = nextToken();
			}
			if (!"{".equals(next)) {
				throw error("'{' expected after " + word);
			}
			Tree.Node<NodeInfo> child = parent.addChild(new NodeInfo(word, name));
			child.value.node = child;
			parseSections(child);
		}
		if (root) {
			throw error("unexpected '}'");
		}
	}

	private static boolean isWord(String token) {
		return "{}=;\"".indexOf(token.charAt(0)) < 0;
	}

	/**
	 * Returns the next token: one of <code>{ } = ;</code>, a quoted string with its opening quote
	 * kept, a word, or null at the end of the file.
	 */
	private String nextToken() throws ParseException {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == '#') {
				while (pos < text.length() && text.charAt(pos) != '\n') {
					pos++;
				}
			} else if (Character.isWhitespace(c)) {
				pos++;
			} else {
				break;
			}
		}
		if (pos == text.length()) {
			return null;
		}
		int start = pos;
		char c = text.charAt(pos++);
		if (c == '"') {
			int end = text.indexOf('"', pos);
			if (end < 0) {
				throw error("unterminated string");
			}
			pos = end + 1;
			return text.substring(start, end);
		}
		if ("{}=;".indexOf(c) < 0) {
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
					&& "{}=;\"#".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
		}
		return text.substring(start, pos);
	}

	private ParseException error(String message) {
		int line = 1;
		for (int i = 0; i < pos; i++) {
			line += text.charAt(i) == '\n' ? 1 : 0;
		}
		return new ParseException(fileName + ":" + line + ": " + message);
	}

	/**
	 * A section of the file: its type, name, properties and child sections.
	 */
	public static class NodeInfo {
		private final String type;
		private final String name;
		private final Map<String, String> properties = new HashMap<String, String>();
		private Tree.Node<NodeInfo> node;

		private NodeInfo(String type, String name) {
			this.type = type;
			this.name = name;
		}

		/**
		 * Returns the section's name (e.g. <code>cpu</code> or <code>cpu/data_master</code>), null
		 * if it has none.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the value of a property of this section, null if absent.
		 */
		public String getPropertyValue(String name) {
			return properties.get(name);
		}

		/**
		 * Returns the property at a path of segments joined by <code>\</code>: each but the last
		 * is <code>TYPE</code> (the first child of that type) or <code>TYPE name</code>, the last
		 * is the property's key.
		 * 
		 * @throws IllegalArgumentException if a section or the property is absent.
		 */
		public String getPropertyAt(String path) {
			int last = path.lastIndexOf('\\');
			List<Tree.Node<NodeInfo>> nodes = last < 0 ? List.of(node) : getNodeAt(path.substring(0, last));
			String value = nodes.isEmpty() ? null : nodes.get(0).value.getPropertyValue(path.substring(last + 1));
			if (value == null) {
				throw new IllegalArgumentException("No property at " + path);
			}
			return value;
		}

		/**
		 * Returns the sections that match the last segment of a path (see
		 * {@link #getPropertyAt(String)}); empty if a section on the way is absent.
		 */
		public List<Tree.Node<NodeInfo>> getNodeAt(String path) {
			List<Tree.Node<NodeInfo>> nodes = List.of(node);
			for (String segment : path.split("\\\\")) {
				if (nodes.isEmpty()) {
					break;
				}
				nodes = nodes.get(0).value.getChildNodesOfType(segment);
			}
			return nodes;
		}

		/**
		 * Returns the child sections, in file order, of a type (<code>TYPE</code>) or of a type
		 * and name (<code>TYPE name</code>).
		 */
		public List<Tree.Node<NodeInfo>> getChildNodesOfType(String segment) {
			int space = segment.indexOf(' ');
			String childType = space < 0 ? segment : segment.substring(0, space);
			String childName = space < 0 ? null : segment.substring(space + 1);
			List<Tree.Node<NodeInfo>> result = new ArrayList<Tree.Node<NodeInfo>>();
			for (Tree.Node<NodeInfo> child : node.getChildren()) {
				if (child.value.type.equals(childType) && (childName == null || childName.equals(child.value.name))) {
					result.add(child);
				}
			}
			return result;
		}
	}

	/**
	 * A file that cannot be read or does not parse.
	 */
	public static class ParseException extends Exception {
		/**
		 * Creates the exception with a message naming the file and, for a syntax error, the line.
		 */
		public ParseException(String message) {
			super(message);
		}
	}
}
