package org.eclipse.statet.jcommons.text.core;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;


/**
 * The settings to read and write the indent of a line.
 */
@NonNullByDefault
public interface IndentSettings {
	
	
	/**
	 * Returns the number of columns from one tab stop to the next.
	 */
	int getTabWidth();
	
	/**
	 * Returns the number of columns of one indent level.
	 */
	int getIndentWidth();
	
	/**
	 * Returns whether an indent is written with tabs, filled up with spaces, or only with spaces.
	 */
	boolean isIndentWithTabs();
	
}
