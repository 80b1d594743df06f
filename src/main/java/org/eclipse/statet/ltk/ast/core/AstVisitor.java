package org.eclipse.statet.ltk.ast.core;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;


@NonNullByDefault
public interface AstVisitor {
	
	
	/**
	 * Visits the node.
	 * 
	 * @throws InvocationTargetException wraps an error of the visitor
	 */
	void visit(AstNode node) throws InvocationTargetException;
	
}
