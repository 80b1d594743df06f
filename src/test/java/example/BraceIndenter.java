package example;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.statet.ecommons.text.core.util.IndentUtil.LineIndent;
import org.eclipse.statet.jcommons.collections.ImList;
import org.eclipse.statet.jcommons.lang.NonNullByDefault;
import org.eclipse.statet.jcommons.lang.Nullable;
import org.eclipse.statet.jcommons.text.core.IndentSettings;
import org.eclipse.statet.jcommons.text.core.TextRegion;
import org.eclipse.statet.ltk.ast.core.AstNode;
import org.eclipse.statet.ltk.core.source.util.BasicSourceIndenter;


/**
 * An example caller of the indenter, for a small brace language: a statement runs to its line's
 * end, and a statement that ends with <code>{</code> holds the statements up to the matching
 * <code>}</code>.
 * <p>
 * <code>BraceIndenter FILE [FIRST LAST]</code> prints the file with new indents, for the whole
 * document or only for the lines FIRST to LAST (0-based).
 * </p>
 */
@NonNullByDefault
public class BraceIndenter extends BasicSourceIndenter {
	
	
	public static record Settings(int tabWidth, int indentWidth, boolean indentWithTabs)
			implements IndentSettings {
		
		@Override
		public int getTabWidth() {
			return this.tabWidth;
		}
		
		@Override
		public int getIndentWidth() {
			return this.indentWidth;
		}
		
		@Override
		public boolean isIndentWithTabs() {
			return this.indentWithTabs;
		}
		
	}
	
	/**
	 * A statement, a block with the statements up to its <code>}</code>, or the root of the
	 * document.
	 */
	public static final class Node implements AstNode {
		
		
		private final @Nullable Node parent;
		private final List<Node> children= new ArrayList<>();
		
		private final int startOffset;
		private int endOffset;
		
		
		private Node(final @Nullable Node parent, final int startOffset, final int endOffset) {
			this.parent= parent;
			this.startOffset= startOffset;
			this.endOffset= endOffset;
		}
		
		
		@Override
		public @Nullable Node getParent() {
			return this.parent;
		}
		
		@Override
		public int getChildCount() {
			return this.children.size();
		}
		
		@Override
		public Node getChild(final int index) {
			return this.children.get(index);
		}
		
		@Override
		public int getChildIndex(final AstNode child) {
			return this.children.indexOf(child);
		}
		
		@Override
		public int getStartOffset() {
			return this.startOffset;
		}
		
		@Override
		public int getEndOffset() {
			return this.endOffset;
		}
		
	}
	
	
	/**
	 * Parses the document into a root node that covers all of it. A block that is not closed ends
	 * at the document's end.
	 */
	public static Node parse(final IDocument document) throws BadLocationException {
		final Node root= new Node(null, 0, document.getLength());
		Node block= root;
		for (int line= 0; line < document.getNumberOfLines(); line++) {
			final IRegion lineInfo= document.getLineInformation(line);
			final String text= document.get(lineInfo.getOffset(), lineInfo.getLength());
			final String statement= text.strip();
			if (statement.isEmpty()) {
				continue;
			}
			final int startOffset= lineInfo.getOffset() + text.indexOf(statement);
			final int endOffset= startOffset + statement.length();
			if (statement.startsWith("}") && block != root) { //$NON-NLS-1$
				block.endOffset= endOffset;
				block= block.parent;
			}
			else {
				final Node node= new Node(block, startOffset, endOffset);
				block.children.add(node);
				if (statement.endsWith("{")) { //$NON-NLS-1$
					node.endOffset= document.getLength();
					block= node;
				}
			}
		}
		return root;
	}
	
	public static void main(final String[] args) throws Exception {
		final Document document= new Document(Files.readString(Path.of(args[0])));
		final BraceIndenter indenter= new BraceIndenter(new Settings(4, 4, false));
		indenter.beginSession(document, parse(document));
		if (args.length >= 3) {
			indenter.computeIndents(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		}
		else {
			indenter.computeIndents();
		}
		indenter.getIndentEdits().apply(document);
		System.out.print(document.get());
	}
	
	
	private final Settings settings;
	
	
	public BraceIndenter(final Settings settings) {
		this.settings= settings;
	}
	
	
	@Override
	protected IndentSettings getIndentSettings() {
		return this.settings;
	}
	
	/**
	 * Returns the nearest line above that is not blank and starts inside the same valid region,
	 * or <code>-1</code>.
	 */
	@Override
	public int searchRefLine(final IDocument document, final int line,
			final ImList<? extends TextRegion> validRegions, final int validRegionIdx)
			throws BadLocationException {
		final int regionStartOffset= validRegions.get(validRegionIdx).getStartOffset();
		for (int refLine= line - 1;
				refLine >= 0 && document.getLineOffset(refLine) >= regionStartOffset; refLine--) {
			final IRegion lineInfo= document.getLineInformation(refLine);
			if (!document.get(lineInfo.getOffset(), lineInfo.getLength()).isBlank()) {
				return refLine;
			}
		}
		return -1;
	}
	
	@Override
	protected int getNewIndentColumn(final int line, final LineIndent currentIndent) {
		return this.lineColumns[line];
	}
	
	/**
	 * Stores for each line from firstLine to lastLine the column of its nesting depth. A line that
	 * closes a block gets the column of the statement that opened it.
	 */
	@Override
	protected IndentComputer getIndentComputer() {
		return new IndentComputer() {
			
			private @Nullable AbstractDocument document;
			private int firstLine;
			private int lastLine;
			
			@Override
			public void init(final AbstractDocument document, final int firstLine, final int lastLine) {
				this.document= document;
				this.firstLine= firstLine;
				this.lastLine= lastLine;
			}
			
			@Override
			public void visit(final AstNode node) throws InvocationTargetException {
				try {
					for (int index= 0; index < node.getChildCount(); index++) {
						visit(node.getChild(index), 0);
					}
				}
				catch (final BadLocationException e) {
					throw new InvocationTargetException(e);
				}
			}
			
			private void visit(final AstNode node, final int depth) throws BadLocationException {
				// The end line first, so that in a block that is not closed the lines of the
				// children keep their own columns.
				setColumn(node.getEndOffset() - 1, depth);
				setColumn(node.getStartOffset(), depth);
				for (int index= 0; index < node.getChildCount(); index++) {
					visit(node.getChild(index), depth + 1);
				}
			}
			
			private void setColumn(final int offset, final int depth) throws BadLocationException {
				final int line= this.document.getLineOfOffset(offset);
				if (line >= this.firstLine && line <= this.lastLine) {
					BraceIndenter.this.lineColumns[line]= depth * BraceIndenter.this.settings.indentWidth();
				}
			}
			
			@Override
			public void clear() {
				this.document= null;
			}
			
		};
	}
	
}
