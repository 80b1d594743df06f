/*
 * Holds a text region as a start offset and an exclusive end offset, both fixed in the
 * constructor. Its getters are final, so a subclass cannot change them.
 */
package org.eclipse.statet.jcommons.text.core;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;


@NonNullByDefault
public class BasicTextRegion implements TextRegion {
	
	
	private final int startOffset;
	private final int endOffset;
	
	
	public BasicTextRegion(final int startOffset, final int endOffset) {
		this.startOffset= startOffset;
		this.endOffset= endOffset;
	}
	
	
	@Override
	public final int getStartOffset() {
		return this.startOffset;
	}
	
	@Override
	public final int getEndOffset() {
		return this.endOffset;
	}
	
	
	@Override
	public String toString() {
		// Prints the half-open range, e.g. [2, 5) for start 2 and end 5.
		return "[" + this.startOffset + ", " + this.endOffset + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
}
