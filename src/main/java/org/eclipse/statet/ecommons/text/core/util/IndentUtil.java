package org.eclipse.statet.ecommons.text.core.util;

import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.statet.jcommons.lang.NonNullByDefault;
import org.eclipse.statet.jcommons.lang.Nullable;
import org.eclipse.statet.jcommons.text.core.IndentSettings;
import org.eclipse.statet.jcommons.text.core.TextRegionWithLineRange;


/**
 * Reads and writes the indent of the lines of a document.
 * <p>
 * An indent is the leading spaces and tabs of a line. Its column counts a space as one column,
 * and a tab moves to the next tab stop.
 * </p>
 */
@NonNullByDefault
public class IndentUtil {
	
	
	public static final class LineIndent {
		
		
		private final int startOffset;
		private final int indentOffset;
		private final int indentColumn;
		
		
		private LineIndent(final int startOffset, final int indentOffset, final int indentColumn) {
			this.startOffset= startOffset;
			this.indentOffset= indentOffset;
			this.indentColumn= indentColumn;
		}
		
		
		/**
		 * Returns the offset of the line's start.
		 */
		public int getStartOffset() {
			return this.startOffset;
		}
		
		/**
		 * Returns the offset of the first character that is neither space nor tab, or the offset of
		 * the line's end.
		 */
		public int getIndentOffset() {
			return this.indentOffset;
		}
		
		public int getIndentColumn() {
			return this.indentColumn;
		}
		
	}
	
	public static interface IndentEditAction {
		
		
		/**
		 * Returns the new indent column of the line, or a negative value to leave it alone.
		 */
		int getIndentColumn(int line, LineIndent lineIndent) throws BadLocationException;
		
		/**
		 * Replaces the current indent of the line, from its start offset with its length, by the
		 * text. The text is <code>null</code> if the line already has that indent.
		 */
		void doEdit(int line, int offset, int length, @Nullable StringBuilder text)
				throws BadLocationException;
		
	}
	
	
	private final IDocument document;
	
	private final IndentSettings settings;
	
	
	public IndentUtil(final IDocument document, final IndentSettings settings) {
		this.document= document;
		this.settings= settings;
	}
	
	
	public LineIndent getLineIndent(final int line) throws BadLocationException {
		final IRegion lineInfo= this.document.getLineInformation(line);
		final int endOffset= lineInfo.getOffset() + lineInfo.getLength();
		final int tabWidth= this.settings.getTabWidth();
		int offset= lineInfo.getOffset();
		int column= 0;
		for (; offset < endOffset; offset++) {
			final char c= this.document.getChar(offset);
			if (c == ' ') {
				column++;
			}
			else if (c == '\t') {
				column+= tabWidth - (column % tabWidth);
			}
			else {
				break;
			}
		}
		return new LineIndent(lineInfo.getOffset(), offset, column);
	}
	
	/**
	 * Asks the action for the new indent column of each line of the line blocks and hands the
	 * indent text for each line with a column on to the action.
	 */
	public void changeIndent(final List<? extends TextRegionWithLineRange> lineBlocks,
			final IndentEditAction action) throws BadLocationException {
		for (final TextRegionWithLineRange lineBlock : lineBlocks) {
			for (int line= lineBlock.getStartLine(); line < lineBlock.getEndLine(); line++) {
				final LineIndent lineIndent= getLineIndent(line);
				final int column= action.getIndentColumn(line, lineIndent);
				if (column < 0) {
					continue;
				}
				final int length= lineIndent.getIndentOffset() - lineIndent.getStartOffset();
				final StringBuilder text= createIndentText(column);
				action.doEdit(line, lineIndent.getStartOffset(), length,
						(text.toString().equals(this.document.get(lineIndent.getStartOffset(), length))) ?
								null : text );
			}
		}
	}
	
	private StringBuilder createIndentText(final int column) {
		final StringBuilder text= new StringBuilder(column);
		int spaces= column;
		if (this.settings.isIndentWithTabs()) {
			final int tabWidth= this.settings.getTabWidth();
			text.repeat('\t', column / tabWidth);
			spaces= column % tabWidth;
		}
		return text.repeat(' ', spaces);
	}
	
}
