package monitor.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of values.
 * 
 * @param <T>
 *            the value type.
 */
public class Tree<T>
{
	private final Node<T> rootNode;
	
	/**
	 * Creates a tree whose root holds a value.
	 */
	public Tree(T rootValue)
	{
		this.rootNode = new Node<T>(rootValue, null);
	}
	
	public Node<T> getRootNode()
	{
		return this.rootNode;
	}
	
	/**
	 * A node of a tree.
	 */
	public static class Node<T>
	{
		/** The value of the node. */
		public T value;
		
		private final Node<T> parent;
		
		private final List<Node<T>> children = new ArrayList<Node<T>>();
		
		private Node(T value, Node<T> parent)
		{
			this.value = value;
			this.parent = parent;
		}
		
		/**
		 * Adds a child holding a value.
		 * 
		 * @return the new child.
		 */
		public Node<T> addChild(T value)
		{
			Node<T> child = new Node<T>(value, this);
			this.children.add(child);
			return child;
		}
		
		/**
		 * Returns the parent, or <code>null</code> for the root.
		 */
		public Node<T> getParent()
		{
			return this.parent;
		}
		
		public List<Node<T>> getChildren()
		{
			return this.children;
		}
	}
}
