/*
 * Adds to a fixed text region the lines it covers, from a start line to an exclusive end line. The
 * lines are stored as given, next to the offsets.
 */
package org.eclipse.statet.jcommons.text.core;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;


@NonNullByDefault
public class BasicTextRegionWithLineRange extends BasicTextRegion implements TextRegionWithLineRange {
	
	
	private final int startLine;
	private final int endLine;
	
	
	public BasicTextRegionWithLineRange(final int startOffset, final int endOffset,
			final int startLine, final int endLine) {
		super(startOffset, endOffset);
		this.startLine= startLine;
		this.endLine= endLine;
	}
	
	
	@Override
	public final int getStartLine() {
		return this.startLine;
	}
	
	@Override
	public final int getEndLine() {
		return this.endLine;
	}
	
	
	@Override
	public String toString() {
		return super.toString() + " lines [" + this.startLine + ", " + this.endLine + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
}
