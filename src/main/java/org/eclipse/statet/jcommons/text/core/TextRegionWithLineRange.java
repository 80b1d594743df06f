package org.eclipse.statet.jcommons.text.core;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;


/**
 * A text region with the lines it covers, from its start line to its exclusive end line.
 */
@NonNullByDefault
public interface TextRegionWithLineRange extends TextRegion {
	
	
	int getStartLine();
	
	int getEndLine();
	
}
