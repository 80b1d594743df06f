package org.eclipse.statet.ltk.ast.core;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;
import org.eclipse.statet.jcommons.lang.Nullable;


/**
 * A node of a syntax tree, covering the text from its start offset to its exclusive end offset.
 */
@NonNullByDefault
public interface AstNode {
	
	
	@Nullable AstNode getParent();
	
	int getChildCount();
	
	AstNode getChild(int index);
	
	/**
	 * Returns the index of the child node, or <code>-1</code> if it is not a child of this node.
	 */
	int getChildIndex(AstNode child);
	
	int getStartOffset();
	
	int getEndOffset();
	
}
