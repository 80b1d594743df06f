package org.eclipse.statet.ltk.ast.core.util;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;
import org.eclipse.statet.jcommons.lang.Nullable;
import org.eclipse.statet.ltk.ast.core.AstNode;


/**
 * The nodes of a syntax tree at an offset.
 */
@NonNullByDefault
public final class AstSelection {
	
	
	/**
	 * Searches the deepest node whose range covers the offset, from its start offset to its
	 * exclusive end offset.
	 */
	public static AstSelection searchDeepest(final AstNode rootNode, final int offset) {
		if (!covers(rootNode, offset)) {
			return new AstSelection(null);
		}
		AstNode node= rootNode;
		CHILDREN: while (true) {
			for (int index= 0; index < node.getChildCount(); index++) {
				final AstNode child= node.getChild(index);
				if (covers(child, offset)) {
					node= child;
					continue CHILDREN;
				}
			}
			return new AstSelection(node);
		}
	}
	
	private static boolean covers(final AstNode node, final int offset) {
		return (node.getStartOffset() <= offset && offset < node.getEndOffset());
	}
	
	
	private final @Nullable AstNode covering;
	
	
	private AstSelection(final @Nullable AstNode covering) {
		this.covering= covering;
	}
	
	
	/**
	 * Returns the deepest node covering the offset, or <code>null</code> if the root node does
	 * not cover it.
	 */
	public @Nullable AstNode getCovering() {
		return this.covering;
	}
	
}
