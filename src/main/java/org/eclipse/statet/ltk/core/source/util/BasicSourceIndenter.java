/*
 * Computes new indentation for line ranges of a document from its AST. A session starts with
 * beginSession, may narrow the editable text with setValidRegions, and then runs one of the
 * computeIndents variants. Each variant calls init, which clips the line blocks to the valid
 * regions, picks a reference line and fills lineColumns with NA; compute then has the subclass's
 * IndentComputer visit the AST and calls adjustColumns. adjustColumns shifts the stored columns so
 * that reference lines keep their current indent. getNewIndentColumn and getIndentEdits read the
 * result, and the edits are built through IndentUtil.
 */
package org.eclipse.statet.ltk.core.source.util;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.statet.ecommons.text.core.util.IndentUtil;
import org.eclipse.statet.ecommons.text.core.util.IndentUtil.IndentEditAction;
import org.eclipse.statet.ecommons.text.core.util.IndentUtil.LineIndent;
import org.eclipse.statet.internal.ltk.core.LtkCorePlugin;
import org.eclipse.statet.jcommons.collections.ImCollections;
import org.eclipse.statet.jcommons.collections.ImList;
import org.eclipse.statet.jcommons.lang.NonNullByDefault;
import org.eclipse.statet.jcommons.lang.Nullable;
import org.eclipse.statet.jcommons.lang.ObjectUtils;
import org.eclipse.statet.jcommons.text.core.BasicTextRegion;
import org.eclipse.statet.jcommons.text.core.BasicTextRegionWithLineRange;
import org.eclipse.statet.jcommons.text.core.IndentSettings;
import org.eclipse.statet.jcommons.text.core.TextRegion;
import org.eclipse.statet.jcommons.text.core.TextRegionWithLineRange;
import org.eclipse.statet.ltk.ast.core.AstNode;
import org.eclipse.statet.ltk.ast.core.AstVisitor;
import org.eclipse.statet.ltk.ast.core.util.AstSelection;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;

/**
 * Basic support class for code indentation based on an AST.
 * <p>
 * Indentation with this class will use only the code structure and no context
 * specific information.
 * </p>
 */
@NonNullByDefault
public abstract class BasicSourceIndenter {
	
	
	/**
	 * Marker for a line that has no column; it is still negative after the flag bits are masked
	 * out, so the shift loops skip it.
	 */
	protected static final int NA= -1;
	protected static final int NO_CHANGE= -2;
	
	/**
	 * Bits 28 to 30 of a lineColumns entry hold flags next to the column; code masks them off to
	 * read the column and keeps them when it writes a shifted column.
	 */
	protected static final int COLUMN_FLAG_MASK= 0x70000000;
	/**
	 * Number of spare lineColumns slots kept past lastLine; init sizes and clears the array up to
	 * lastLine + TAIL.
	 */
	private static final int TAIL= 8;
	
	
	private AbstractDocument document;
	private AstNode rootNode;
	
	private IndentUtil util;
	
	private ImList<? extends TextRegion> validRegions;
	
	private RefLineMode firstRefLineMode;
	private int firstRefLine;
	
	/**
	 * Line blocks grouped into sequences; the pieces of one block that is split across several
	 * valid regions share a sequence, and each sequence is shifted and edited as a unit.
	 */
	private ImList<ImList<? extends TextRegionWithLineRange>> lines;
	private int firstLine;
	private int lastLine;
	
	/**
	 * Per-line computed column plus flags, indexed by document line; grown in init when a range
	 * needs more than the current length.
	 */
	protected int[] lineColumns= new int[1024];
	
	
	/**
	 * Creates a new source indenter.
	 */
	public BasicSourceIndenter() {
	}
	
	
	/**
	 * Searches the ref line for the specified line.
	 * 
	 * @param document the document
	 * @param line the line
	 * @param validRegions list of valid regions
	 * @return the ref line or <code>-1</code>.
	 */
	public int searchRefLine(final IDocument document, final int line,
			final ImList<? extends TextRegion> validRegions) throws BadLocationException {
		if (line == 0) {
			return -1;
		}
		// The line's start offset must lie inside a valid region; that region's index is passed on
		// to the subclass search.
		final int validRegionIdx= indexOfRegion(validRegions, document.getLineOffset(line));
		if (validRegionIdx < 0) {
			throw new BadLocationException("The line is not inside of valid regions.");
		}
		
		try {
			return searchRefLine(document, line, validRegions, validRegionIdx);
		}
		catch (final Exception e) {
			LtkCorePlugin.logError("An error occurred when detecting ref line for code indentation.", e); //$NON-NLS-1$
			return -1;
		}
	}
	
	public abstract int searchRefLine(IDocument document, int line,
			ImList<? extends TextRegion> validRegions, int validRegionIdx) throws Exception;
	
	
	private boolean init(final List<? extends TextRegionWithLineRange> lineBlocks,
			final RefLineMode refLineMode, final int refLine) throws BadLocationException {
		for (final TextRegionWithLineRange lineBlock : lineBlocks) {
			// Blocks use an exclusive end line, so each block must cover at least one line.
			if (lineBlock.getStartLine() >= lineBlock.getEndLine()) {
				throw new IllegalArgumentException("invalid line block: "+lineBlock);
			}
		}
		
		// Without valid regions the whole document is valid and each block becomes its own
		// sequence.
		if (ObjectUtils.isNull(this.validRegions)) {
			this.validRegions= ImCollections.newList(new BasicTextRegion(0, this.document.getLength()));
			this.lines= ImCollections.toList(lineBlocks).map(ImCollections::newList);
		}
		else {
			this.lines= checkRegions(lineBlocks, this.validRegions);
		}
		// Nothing to indent: the range is emptied so getNewIndentColumn returns -1 for every line.
		if (this.lines.isEmpty()) {
			this.firstLine= -1;
			this.lastLine= -1;
			return false;
		}
		
		final int firstLine= this.lines.getFirst().getFirst().getStartLine();
		final int endLine= this.lines.getLast().getLast().getEndLine();
		
		this.firstRefLineMode= refLineMode;
		switch (refLineMode) {
		case AUTO:
		case AUTO_ASSIT:
			// In auto modes the computed range is widened back to the reference line, or to the
			// start of its valid region, so the computer also produces a column for the reference
			// line that adjustColumns compares against.
			this.firstRefLine= (refLine >= 0) ?
					refLine :
					searchRefLine(this.document, firstLine, this.validRegions);
			this.firstLine= expandBackward((this.firstRefLine >= 0) ? this.firstRefLine : firstLine);
			break;
		case FORCE:
			this.firstRefLine= refLine;
			this.firstLine= (refLine >= 0) ?
					refLine :
					firstLine;
			break;
		default:
			this.firstRefLine= -1;
			this.firstLine= firstLine;
			break;
		}
		this.lastLine= endLine - 1;
		
		final int requiredLength= this.lastLine + TAIL;
		if (requiredLength > this.lineColumns.length) {
			this.lineColumns= new int[requiredLength];
		}
		Arrays.fill(this.lineColumns, 0, requiredLength, NA);
		
		final IndentSettings indentSettings= ObjectUtils.nonNullAssert(getIndentSettings());
		// The IndentUtil is kept across calls until reset drops it when the document changes.
		if (ObjectUtils.isNull(this.util)) {
			this.util= new IndentUtil(this.document, indentSettings);
		}
		return true;
	}
	
	/**
	 * Clips each line block to the sorted valid regions and returns the parts that still cover
	 * whole lines. A block that fits inside one region stays a one-element sequence, and the parts
	 * of a split block are collected together. The method returns an empty list when either list
	 * is empty.
	 */
	private ImList<ImList<? extends TextRegionWithLineRange>> checkRegions(
			final List<? extends TextRegionWithLineRange> regions,
			final List<? extends TextRegion> validRegions) throws BadLocationException {
		if (regions.isEmpty() || validRegions.isEmpty()
				|| regions.getLast().getEndOffset() < validRegions.getFirst().getStartOffset()
				|| regions.getFirst().getStartLine() > validRegions.getLast().getEndOffset()) {
			 return ImCollections.emptyList();
		}
		
		final ArrayList<ImList<TextRegionWithLineRange>> checkedRegions= new ArrayList<>(regions.size());
		final ArrayList<TextRegionWithLineRange> intersections= new ArrayList<>();
		
		final Iterator<? extends TextRegion> validRegionsIter= validRegions.iterator();
		TextRegion validRegion= validRegionsIter.next();
		
		REGIONS: for (final TextRegionWithLineRange region : regions) {
			while (true) {
				// Skips the valid regions that end before this block starts; once one reaches the
				// block, any pieces left over from an earlier block are closed as one sequence.
				if (validRegion.getEndOffset() >= region.getStartOffset()) {
					if (!intersections.isEmpty()) {
						checkedRegions.add(ImCollections.clearToList(intersections));
					}
					
					while (validRegion.getStartOffset() <= region.getEndOffset()) {
						// has intersection
						int startOffset;
						int startLine;
						if (region.getStartOffset() >= validRegion.getStartOffset()) {
							if (region.getEndOffset() <= validRegion.getEndOffset()) {
								// whole block
								checkedRegions.add(ImCollections.newList(region));
								continue REGIONS;
							}
							else {
								// remainder of this region
								startOffset= region.getStartOffset();
								startLine= region.getStartLine();
							}
						}
						else {
							// The block starts before this valid region, so the piece starts at
							// the first line that begins inside the region; a partly covered first
							// line is left out.
							startOffset= validRegion.getStartOffset();
							startLine= this.document.getLineOfOffset(startOffset);
							if (this.document.getLineOffset(startLine) != startOffset) {
								startLine++;
								if (startLine >= this.document.getNumberOfLines()) {
									break REGIONS;
								}
								startOffset= this.document.getLineOffset(startLine);
							}
						}
						int endOffset;
						int endLine;
						if (region.getEndOffset() <= validRegion.getEndOffset()) {
							endOffset= region.getEndOffset();
							endLine= region.getEndLine();
						}
						else {
							// The block runs past this valid region, so the piece ends at the
							// region end. Its line range is rounded up to include the line holding
							// that offset.
							endOffset= validRegion.getEndOffset();
							endLine= this.document.getLineOfOffset(endOffset);
							if (this.document.getLineOffset(endLine) != endOffset) {
								endLine++;
							}
						}
						// Example: block offsets 100 to 300 with valid regions 50 to 150 and 200
						// to 400 gives two pieces, 100 to 150 and 200 to 300, collected into one
						// sequence.
						if (startLine < endLine) {
							intersections.add(new BasicTextRegionWithLineRange(startOffset, endOffset,
									startLine, endLine ));
						}
						
						if (region.getEndOffset() <= validRegion.getEndOffset()) {
							continue REGIONS;
						}
						if (!validRegionsIter.hasNext()) {
							break REGIONS;
						}
						validRegion= validRegionsIter.next();
					}
					continue REGIONS;
				}
				if (!validRegionsIter.hasNext()) {
					break REGIONS;
				}
				validRegion= validRegionsIter.next();
			}
		}
		
		if (!intersections.isEmpty()) {
			checkedRegions.add(ImCollections.clearToList(intersections));
		}
		
		return ImCollections.toList(checkedRegions);
	}
	
	/**
	 * Returns the first line that starts inside the valid region containing the given line, or the
	 * line itself when no region contains it or the region starts on that line.
	 */
	private int expandBackward(final int line) throws BadLocationException {
		final int lineOffset= this.document.getLineOffset(line);
		final int validRegionIdx= indexOfRegion(this.validRegions, lineOffset);
		if (validRegionIdx >= 0) {
			final int startOffset= this.validRegions.get(validRegionIdx).getStartOffset();
			if (startOffset < lineOffset) {
				final int startLine= this.document.getLineOfOffset(startOffset);
				final int startLineOffset= this.document.getLineOffset(startLine);
				return (startOffset == startLineOffset) ? startLine : startLine+1;
			}
		}
		return line;
	}
	
	
	/**
	 * Drops the IndentUtil so that init builds a new one for the current document and indent
	 * settings.
	 */
	protected void reset() {
		this.util= null;
	}
	
	/**
	 * Returns the indent settings the be used.
	 * 
	 * @return the indent settings
	 */
	protected abstract IndentSettings getIndentSettings();
	
	public final IndentUtil getIndentUtil() {
		return this.util;
	}
	
	/**
	 * Clears any cached information.
	 */
	public void clear() {
		this.document= null;
		this.rootNode= null;
		this.validRegions= null;
		
		reset();
	}
	
	/**
	 * Returns the computed new indent column for the line.
	 * <p>
	 * The column is 0-based (real char distance), but tabs are counted as 1 char.
	 * </p>
	 * <p>
	 * Returns <code>-1</code>, if no new value is available.
	 * </p>
	 * 
	 * @param line the line
	 * @return the column or <code>-1</code>.
	 */
	public int getNewIndentColumn(final int line) throws BadLocationException {
		// Only lines in the range computed by the last init have a value.
		if (line < this.firstLine || line > this.lastLine) {
			return -1;
		}
		
		return getNewIndentColumn(line, this.util.getLineIndent(line));
	}
	
	protected abstract int getNewIndentColumn(int line, final LineIndent currentIndent)
			throws BadLocationException;
	
	
	public void beginSession(final AbstractDocument document, final AstNode rootNode) {
		// A different document invalidates the cached IndentUtil.
		if (document != this.document) {
			reset();
		}
		this.document= ObjectUtils.nonNullAssert(document);
		this.rootNode= ObjectUtils.nonNullAssert(rootNode);
		
		// Valid regions apply to one session only, so setValidRegions must be called after
		// beginSession.
		this.validRegions= null;
	}
	
	protected final AbstractDocument getDocument() {
		return this.document;
	}
	
	protected final AstNode getRootNode() {
		return this.rootNode;
	}
	
	public void setValidRegions(final ImList<? extends TextRegion> regions) {
		this.validRegions= regions;
	}
	
	protected final ImList<? extends TextRegion> getValidRegions() {
		return this.validRegions;
	}
	
	/**
	 * Allows to block search of ref nodes.
	 */
	protected boolean isValidType(final AstNode node) {
		return true;
	}
	
	/**
	 * Compute the new indent column for each line.
	 * <p>
	 * Uses ref line auto mode.
	 * </p>
	 * 
	 * @see #getNewIndentColumn(int)
	 * 
	 * @param regions list of line blocks
	 */
	public void computeIndents(final List<? extends TextRegionWithLineRange> regions)
			throws BadLocationException {
		if (init(regions, RefLineMode.AUTO, -1)) {
			compute();
		}
	}
	
	/**
	 * Compute the new indent column for each line.
	 * <p>
	 * Uses ref line auto mode.
	 * </p>
	 * 
	 * @see #getNewIndentColumn(int)
	 * 
	 * @param region the line block
	 */
	public void computeIndents(final TextRegionWithLineRange region) throws BadLocationException {
		computeIndents(ImCollections.newList(region));
	}
	
	/**
	 * Compute the new indent column for each line.
	 * 
	 * @see #getNewIndentColumn(int)
	 * 
	 * @param firstLine first line
	 * @param lastLine last line
	 * @param refLineMode ref line mode, for manual modes a ref line must be specified.
	 * @param refLine ref line, relevant only for manual mode
	 */
	public void computeIndents(final int firstLine, final int lastLine,
			final RefLineMode refLineMode, final int refLine) throws BadLocationException {
		if (firstLine < 0 || lastLine < 0
				|| lastLine >= this.document.getNumberOfLines()
				|| firstLine > lastLine) {
			throw new BadLocationException("invalid first/last line");
		}
		// A manual reference line must come before firstLine; -1 means none.
		if (refLine < -1 || refLine >= firstLine) {
			throw new BadLocationException("invalid ref line");
		}
		if (init(ImCollections.newList(createLineBlock(firstLine, lastLine)), refLineMode, refLine)) {
			compute();
		}
	}
	
	/**
	 * Compute the new indent column for each line.
	 * <p>
	 * Uses ref line auto mode.
	 * </p>
	 * 
	 * @see #getNewIndentColumn(int)
	 * 
	 * @param firstLine first line
	 * @param lastLine last line
	 */
	public void computeIndents(final int firstLine, final int lastLine)
			throws BadLocationException {
		if (firstLine < 0 || lastLine < 0
				|| lastLine >= this.document.getNumberOfLines()
				|| firstLine > lastLine) {
			throw new BadLocationException("invalid first/last line");
		}
		if (init(ImCollections.newList(createLineBlock(firstLine, lastLine)), RefLineMode.AUTO, -1)) {
			compute();
		}
	}
	
	private TextRegionWithLineRange createLineBlock(final int firstLine, final int lastLine)
			throws BadLocationException {
		// The end line is exclusive; the end offset is the start of the following line, or the
		// document length for the last line.
		return new BasicTextRegionWithLineRange(
				this.document.getLineOffset(firstLine),
				(lastLine + 1 < this.document.getNumberOfLines()) ?
						this.document.getLineOffset(lastLine + 1) : this.document.getLength(),
				firstLine, lastLine + 1);
	}
	
	/**
	 * Compute the new indent column for each line.
	 * <p>
	 * Uses ref line none mode for first line.
	 * </p>
	 * 
	 * @see #getNewIndentColumn(int)
	 */
	public void computeIndents() throws BadLocationException {
		if (init(ImCollections.newList(new BasicTextRegionWithLineRange(0, this.document.getLength(),
						0, this.document.getNumberOfLines() )), RefLineMode.NONE, -1)) {
			compute();
		}
	}
	
	/**
	 * Compute the indents.
	 * 
	 * @return true, if successful
	 */
	protected boolean compute() throws BadLocationException {
		// The computer is always cleared, even after a failure; errors are logged and reported as
		// false instead of being thrown.
		final IndentComputer computer= getIndentComputer();
		computer.init(this.document, this.firstLine, this.lastLine);
		try {
			computer.visit(this.rootNode);
			adjustColumns();
		}
		catch (Exception e) {
			// Errors from reflective calls are unwrapped so that the log shows the underlying
			// cause.
			if (e instanceof InvocationTargetException) {
				e= (Exception)((InvocationTargetException)e).getTargetException();
			}
			LtkCorePlugin.logError(String.format(
					"An error occurred when computing code indentation (%1$s).", //$NON-NLS-1$
					getClass().getName()), e );
			return false;
		}
		finally {
			computer.clear();
		}
		return true;
	}
	
	protected abstract IndentComputer getIndentComputer() throws BadLocationException;
	
	protected void adjustColumns() throws BadLocationException {
		final ImList<ImList<? extends TextRegionWithLineRange>> lines= this.lines;
		final int[] lineColumns= this.lineColumns;
		
		// Only the first sequence uses the session's mode; later sequences always use AUTO, as set
		// at the end of the loop.
		RefLineMode refLineMode= this.firstRefLineMode;
		int doneLine= 0;
		int shift= 0;
		for (final ImList<? extends TextRegionWithLineRange> lineSeq : lines) {
			final int[] refLines;
			switch (refLineMode) {
			case AUTO:
			case AUTO_ASSIT: {
				final int startLine= lineSeq.getFirst().getStartLine();
				if (startLine > 0) {
					final LineIndent lineIndent= getIndentUtil().getLineIndent(startLine);
					// The reference search starts from the deepest AST node that covers the first
					// non-blank character of the sequence's first line.
					final AstNode node= AstSelection.searchDeepest(this.rootNode, lineIndent.getIndentOffset()).getCovering();
					refLines= searchRefLine(refLineMode, startLine, lineIndent, this.rootNode, node);
				}
				else {
					refLines= null;
				}
				break; }
			case FORCE:
				refLines= (this.firstRefLine >= 0) ?
						new int[] { this.firstRefLine } :
						null;
				break;
			default:
				refLines= null;
				break;
			}
			if (refLines != null) {
				// The shift is the largest difference between a reference line's current indent
				// and its computed column. Example: computed 4 and actual 8 give a shift of 4, so
				// computed columns 4 and 8 become 8 and 12.
				int newShift= Integer.MIN_VALUE;
				for (int refLineIdx= 0; refLineIdx < refLines.length; refLineIdx++) {
					final int refLine= refLines[refLineIdx];
					if (refLine >= doneLine) {
						int column= (lineColumns[refLine] & ~COLUMN_FLAG_MASK);
						if (column >= 0) {
							if (refLine > doneLine) {
								// Lines between the last handled line and the reference line are
								// cleared, so no edits are produced for them.
								Arrays.fill(lineColumns, doneLine, refLine, NA);
							}
							doneLine= refLine + 1;
							final int refLineShift= (this.util.getLineIndent(refLine).getIndentColumn() - column);
							if (refLineShift > newShift) {
								newShift= refLineShift;
								column+= newShift;
								if (column < 0) {
									column= 0;
								}
								lineColumns[refLine]= column | (lineColumns[refLine] & COLUMN_FLAG_MASK);
							}
						}
					}
					else {
						// A reference line in an already handled part reuses the shift that part
						// received.
						if (shift > newShift) {
							newShift= shift;
						}
					}
				}
				shift= newShift;
			}
			else {
				shift= 0;
			}
			for (final TextRegionWithLineRange lineBlock : lineSeq) {
				// Lines in gaps between blocks are cleared so that only block lines keep a column.
				if (lineBlock.getStartLine() > doneLine) {
					Arrays.fill(lineColumns, doneLine, lineBlock.getStartLine(), NA);
				}
				doneLine= lineBlock.getEndLine();
				
				if (shift != 0) {
					for (int line= lineBlock.getStartLine(); line < lineBlock.getEndLine(); line++) {
						int column= (lineColumns[line] & ~COLUMN_FLAG_MASK);
						if (column >= 0) {
							column+= shift;
							// A column pushed below 0 is clamped, and the remaining shift shrinks
							// to match. Example: shift -6 on column 4 gives -2, so the column
							// becomes 0 and the shift becomes -4 for the lines that follow.
							if (column < 0) {
								shift-= column;
								column= 0;
							}
							lineColumns[line]= column | (lineColumns[line] & COLUMN_FLAG_MASK);
						}
					}
				}
			}
			refLineMode= RefLineMode.AUTO;
		}
		// Everything after the last handled line, up to the spare tail, is cleared.
		Arrays.fill(lineColumns, doneLine, Math.min(this.lastLine + TAIL, lineColumns.length), NA);
	}
	
	/**
	 * Finds reference lines for initialLine by walking the AST. If the line starts a node, the
	 * search climbs to the outermost node starting there and then checks preceding siblings, then
	 * parents, moving upward. If the line lies inside a node, that node is checked first. Returns
	 * up to two lines in ascending order, or null.
	 */
	protected int @Nullable [] searchRefLine(final RefLineMode refLineMode,
			final int initialLine, final LineIndent initialLineIndent,
			final AstNode rootNode, @Nullable AstNode node) throws BadLocationException {
		int refLine= -1;
		int altRefLine= -1;
		boolean tryAlt= false;
		if (node != null) {
			if (node.getStartOffset() == initialLineIndent.getIndentOffset()) {
				for (AstNode parent; node != null && (parent= node.getParent()) != null &&
						parent.getStartOffset() == initialLineIndent.getIndentOffset(); ) {
					node= parent;
				}
			}
			else if (isValidType(node)) {
				refLine= checkRefNode(node, initialLineIndent);
				// AUTO_ASSIT also asks for an alternative reference even when the enclosing node
				// already gave one.
				tryAlt= (refLineMode == RefLineMode.AUTO_ASSIT);
			}
			
			PARENTS: for (AstNode parent; refLine == -1 && (parent= node.getParent()) != null; node= parent) {
				// Nodes rejected by isValidType are stepped over without checking their siblings.
				if (isValidType(node)) {
					int idx= parent.getChildIndex(node);
					do {
						if (idx <= 0) {
							refLine= checkRefNode(parent, initialLineIndent);
							continue PARENTS;
						}
						idx--;
						final AstNode sibling= parent.getChild(idx);
						refLine= checkRefNode(sibling, initialLineIndent);
					} while (refLine == -1);
					break;
				}
			}
		}
		// The alternative is sought unless the found reference is the line directly above; for the
		// first block's start line the reference line found by init is reused.
		if ((tryAlt || refLine == -1)
				&& refLine < initialLine - 1) {
			altRefLine= (initialLine == this.lines.getFirst().getFirst().getStartLine()) ?
					this.firstRefLine :
					searchRefLine(this.document, initialLine, this.validRegions);
		}
		return (refLine != -1) ?
				(altRefLine > refLine) ?
						new int[] { refLine, altRefLine } :
						new int[] { refLine } :
				((altRefLine != -1) ?
						new int[] { altRefLine } :
						null );
	}
	
	/**
	 * Accepts a node as reference only if it starts before the searched line, its line has a
	 * computed column, the node is the first non-blank text on that line, and that line starts
	 * inside a valid region; returns that line or -1.
	 */
	protected int checkRefNode(final AstNode node,
			final LineIndent searchIndent) throws BadLocationException {
		if (node.getStartOffset() < searchIndent.getStartOffset()) {
			final int line= this.document.getLineOfOffset(node.getStartOffset());
			if (this.lineColumns[line] != NA) {
				final LineIndent lineIndent= this.util.getLineIndent(line);
				if (lineIndent.getIndentOffset() == node.getStartOffset()
						&& indexOfRegion(this.validRegions, lineIndent.getStartOffset()) >= 0 ) {
					return line;
				}
			}
		}
		return -1;
	}
	
	public void getIndentEdits(final MultiTextEdit edits) throws BadLocationException {
		collectEdits(edits);
	}
	
	public MultiTextEdit getIndentEdits() throws BadLocationException {
		final MultiTextEdit edits= new MultiTextEdit();
		collectEdits(edits);
		return edits;
	}
	
	protected void collectEdits(final MultiTextEdit edits) throws BadLocationException {
		// Bridges IndentUtil to this indenter: columns come from getNewIndentColumn, and a null
		// text means the line needs no edit.
		final IndentEditAction action= new IndentEditAction() {
			@Override
			public int getIndentColumn(final int line, final LineIndent lineIndent) throws BadLocationException {
				return BasicSourceIndenter.this.getNewIndentColumn(line, lineIndent);
			}
			@Override
			public void doEdit(final int line,
					final int offset, final int length, @Nullable final StringBuilder text)
					throws BadLocationException {
				if (text != null) {
					edits.addChild(
							(length == 0) ?
									new InsertEdit(offset, text.toString() ) :
									new ReplaceEdit(offset, length, text.toString() ) );
				}
			}
		};
		// Each sequence is changed as a unit, matching the way adjustColumns shifted it.
		for (final ImList<? extends TextRegionWithLineRange> lineSeq : this.lines) {
			this.util.changeIndent(lineSeq, action);
		}
	}
	
	
	public String getDebugInfo() {
		final StringBuilder sb= new StringBuilder();
		try {
			int startLine= 0;
			while (startLine < this.firstLine - TAIL) {
				if (this.lineColumns[startLine] != NA) {
					break;
				}
				startLine++;
			}
			startLine= Math.max(startLine - 10, 0);
			final int endLine= Math.min(this.lastLine + 10, this.document.getNumberOfLines());
			sb.append("\n===\n");
			for (int line= startLine; line < endLine; line++) {
				final IRegion lineInfo= this.document.getLineInformation(line);
				sb.append(String.format("%1$4s: %2$2s\n", line,
						this.document.get(lineInfo.getOffset(), lineInfo.getLength()) ));
			}
			sb.append("\n===\n");
			appendColumns(sb, startLine, endLine);
			sb.append("===\n");
		}
		catch (final Exception e) {
			sb.append(e);
		}
		return sb.toString();
	}
	
	protected void appendColumns(final StringBuilder sb, final int startLine, int endLine) {
		final int[] lineColumns= this.lineColumns;
		// Columns are listed only up to three lines past lastLine; any flags are printed as their
		// 3-bit value.
		endLine= Math.min(endLine, this.lastLine + (TAIL - 5));
		for (int line= startLine; line < endLine; line++) {
			final String column;
			switch (lineColumns[line]) {
			case NA:
				column= "NA";
				break;
			default:
				column= Integer.toString(lineColumns[line] & ~COLUMN_FLAG_MASK);
				break;
			}
			sb.append(String.format("%1$4s: %2$2s ", line, column));
			if (lineColumns[line] >= 0) {
				if ((lineColumns[line] & COLUMN_FLAG_MASK) != 0) {
					sb.append(" flags= ").append((lineColumns[line] & COLUMN_FLAG_MASK) >> 28);
				}
			}
			sb.append('\n');
		}
	}
	
	
	/**
	 * Binary search over regions sorted by offset, with both ends inclusive. Returns the index of
	 * the region containing the offset, otherwise -(insertion point + 1). Example: for regions 0
	 * to 10 and 20 to 30, offset 15 returns -2.
	 */
	protected static int indexOfRegion(final ImList<? extends TextRegion> regions, final int offset) {
		int low = 0;
		int high = regions.size() - 1;

		while (low <= high) {
			final int mid = (low + high) >>> 1;
			final TextRegion region = regions.get(mid);

			if (region.getStartOffset() > offset) {
				high= mid - 1;
			}
			else {
				if (region.getEndOffset() >= offset) {
					return mid;
				}
				low= mid + 1;
			}
		}
		return -(low + 1); // key not found.
	}
	
	
	/**
	 * Reference line handling for the first line of a computed range: automatic search, automatic
	 * with an extra alternative search, a given line, or none.
	 */
	public static enum RefLineMode {
		
		AUTO,
		AUTO_ASSIT,
		FORCE,
		NONE;
		
	}
	
	/**
	 * AST visitor that compute initializes with the document and computed line range, runs over
	 * the root node and always clears afterwards.
	 */
	protected static interface IndentComputer extends AstVisitor {
		
		void init(AbstractDocument document, int firstLine, int lastLine)
				throws BadLocationException;
		
		void clear();
		
	}
	
}
