package zml.lib.learning.decisiontree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A decision tree node holding a DecisionTreeNode (split) or a DecisionTreeLeaf.
 */
public class TreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	public TreeNode(Object userObject) {
		super(userObject);
	}

	/**
	 * @return the parent, or null at the root
	 */
	public TreeNode getParentNode() {
		return (TreeNode) getParent();
	}

	@Override
	public TreeNode getFirstChild() {
		return (TreeNode) super.getFirstChild();
	}

	@Override
	public TreeNode getLastChild() {
		return (TreeNode) super.getLastChild();
	}
}
