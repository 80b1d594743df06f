package org.eclipse.statet.jcommons.text.core;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;


/**
 * A region of a text, from its start offset to its exclusive end offset.
 */
@NonNullByDefault
public interface TextRegion {
	
	
	int getStartOffset();
	
	int getEndOffset();
	
}
