/*
 * Tests the source indenter through the example brace indenter. Each test parses a small text,
 * begins a session on it and computes indents for the whole document, a line range or line blocks.
 * It then checks the resulting columns, edits or text, where a column of -1 marks a line that gets
 * no new indent. A handler on the LtkCorePlugin logger catches the errors the indenter logs; it is
 * added before and removed after each test, so that records never reach another test's list.
 */
package org.eclipse.statet.ltk.core.source.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.statet.internal.ltk.core.LtkCorePlugin;
import org.eclipse.statet.jcommons.collections.ImCollections;
import org.eclipse.statet.jcommons.collections.ImList;
import org.eclipse.statet.jcommons.text.core.BasicTextRegion;
import org.eclipse.statet.jcommons.text.core.BasicTextRegionWithLineRange;
import org.eclipse.statet.jcommons.text.core.TextRegion;
import org.eclipse.statet.jcommons.text.core.TextRegionWithLineRange;
import org.eclipse.statet.ltk.ast.core.AstNode;
import org.eclipse.statet.ltk.core.source.util.BasicSourceIndenter.RefLineMode;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.BraceIndenter;


public class BasicSourceIndenterTest {
	
	
	/**
	 * Tab width 4, indent width 4, indents written with spaces only.
	 */
	private static final BraceIndenter.Settings SPACES= new BraceIndenter.Settings(4, 4, false);
	
	/** Lines 1 to 3 are indented further than computed (4, 8, 8), by 2, 2 and 4 columns. */
	private static final String SHIFTED= "   x {\n      a {\n          b\n            c\n}\n}"; //$NON-NLS-1$
	
	
	/**
	 * Records logged during the current test, newest last; tests read the thrown error of
	 * getLast().
	 */
	private final List<LogRecord> log= new ArrayList<>();
	
	/**
	 * Adds each published record to this test's list; flush and close have nothing to release.
	 */
	private final Handler logHandler= new Handler() {
		@Override
		public void publish(final LogRecord record) {
			BasicSourceIndenterTest.this.log.add(record);
		}
		@Override
		public void flush() {
		}
		@Override
		public void close() {
		}
	};
	
	
	@BeforeEach
	public void addLogHandler() {
		Logger.getLogger(LtkCorePlugin.class.getName()).addHandler(this.logHandler);
	}
	
	@AfterEach
	public void removeLogHandler() {
		// The logger is shared by the whole JVM, so without this the handler of a finished test
		// would keep collecting records.
		Logger.getLogger(LtkCorePlugin.class.getName()).removeHandler(this.logHandler);
	}
	
	
	/**
	 * Starts a session on a new document of the text, with the tree that BraceIndenter.parse
	 * builds for it, and returns the indenter for chaining.
	 */
	private static <T extends BasicSourceIndenter> T begin(final T indenter, final String text)
			throws BadLocationException {
		final Document document= new Document(text);
		indenter.beginSession(document, BraceIndenter.parse(document));
		return indenter;
	}
	
	/**
	 * Reads the computed column of every line of the session's document, so the array has one
	 * entry per line.
	 */
	private static int[] columns(final BasicSourceIndenter indenter) throws BadLocationException {
		final int[] columns= new int[indenter.getDocument().getNumberOfLines()];
		for (int line= 0; line < columns.length; line++) {
			columns[line]= indenter.getNewIndentColumn(line);
		}
		return columns;
	}
	
	/**
	 * Applies the edits to the session's own document, changing it, and returns its new text.
	 */
	private static String applyEdits(final BasicSourceIndenter indenter) throws Exception {
		final AbstractDocument document= indenter.getDocument();
		indenter.getIndentEdits().apply(document);
		return document.get();
	}
	
	private static TextRegionWithLineRange lines(final IDocument document,
			final int startLine, final int endLine) throws BadLocationException {
		return new BasicTextRegionWithLineRange(document.getLineOffset(startLine),
				document.getLineOffset(endLine), startLine, endLine );
	}
	
	
	@Test
	public void computeIndents_wholeDocument() throws Exception {
		final BraceIndenter indenter= begin(new BraceIndenter(SPACES),
				"x {\ny\n      z {\nw\n  }\n\n}\n" ); //$NON-NLS-1$
		
		indenter.computeIndents();
		
		assertEquals("x {\n    y\n    z {\n        w\n    }\n\n}\n", applyEdits(indenter)); //$NON-NLS-1$
	}
	
	@Test
	public void computeIndents_lineRange_followsLinesAbove() throws Exception {
		// The computed columns of SHIFTED are 0, 4, 8, 8, 4, 0, against current indents of 3, 6,
		// 10, 12, 0, 0.
		final BraceIndenter indenter= begin(new BraceIndenter(SPACES), SHIFTED);
		
		indenter.computeIndents(2, 3);
		
		// shifted by 2 as line 1, the ref line, which keeps its indent
		assertArrayEquals(new int[] { -1, 6, 10, 10, -1, -1 }, columns(indenter));
	}
	
	@Test
	public void computeIndents_refLineModes() throws Exception {
		final BraceIndenter indenter= begin(new BraceIndenter(SPACES), SHIFTED);
		
		indenter.computeIndents(4, 4, RefLineMode.AUTO, -1);
		assertEquals(4 + 2, indenter.getNewIndentColumn(4));
		indenter.computeIndents(4, 4, RefLineMode.AUTO_ASSIT, -1);
		assertEquals(4 + 4, indenter.getNewIndentColumn(4));
		indenter.computeIndents(4, 4, RefLineMode.FORCE, 0);
		assertEquals(4 + 3, indenter.getNewIndentColumn(4));
		indenter.computeIndents(4, 4, RefLineMode.NONE, -1);
		assertEquals(4, indenter.getNewIndentColumn(4));
		
		assertThrows(BadLocationException.class,
				() -> indenter.computeIndents(4, 6, RefLineMode.NONE, -1) );
		assertThrows(BadLocationException.class,
				() -> indenter.computeIndents(4, 4, RefLineMode.FORCE, 4) );
	}
	
	@Test
	public void computeIndents_keepsToValidRegions() throws Exception {
		final BraceIndenter indenter= begin(new BraceIndenter(SPACES), "x {\na\nb\nc\n}"); //$NON-NLS-1$
		final IDocument document= indenter.getDocument();
		indenter.setValidRegions(ImCollections.newList(new BasicTextRegion(0, document.getLineOffset(3))));
		
		indenter.computeIndents(ImCollections.newList(lines(document, 1, 4)));
		
		assertEquals("x {\n    a\n    b\nc\n}", applyEdits(indenter)); //$NON-NLS-1$
		
		// a valid region starting mid last line covers no whole line
		final BraceIndenter lastLine= begin(new BraceIndenter(SPACES), "x {\na\n }"); //$NON-NLS-1$
		final IDocument lastDocument= lastLine.getDocument();
		lastLine.setValidRegions(ImCollections.newList(
				new BasicTextRegion(0, lastDocument.getLineOffset(2)),
				new BasicTextRegion(lastDocument.getLength() - 1, lastDocument.getLength()) ));
		
		lastLine.computeIndents(ImCollections.newList(new BasicTextRegionWithLineRange(
				lastDocument.getLineOffset(1), lastDocument.getLength(), 1, 3 )));
		
		assertEquals("x {\n    a\n }", applyEdits(lastLine)); //$NON-NLS-1$
	}
	
	@Test
	public void computeIndents_keepsBlocksInsideValidRegions() throws Exception {
		final BraceIndenter indenter= begin(new BraceIndenter(SPACES), "x {\na\n}\ny {\nb\nc\n}"); //$NON-NLS-1$
		final IDocument document= indenter.getDocument();
		indenter.setValidRegions(ImCollections.newList(
				new BasicTextRegion(0, document.getLineOffset(2)),
				new BasicTextRegion(document.getLineOffset(3), document.getLength()) ));
		
		indenter.computeIndents(ImCollections.newList(lines(document, 1, 2), lines(document, 4, 6)));
		
		assertEquals("x {\n    a\n}\ny {\n    b\n    c\n}", applyEdits(indenter)); //$NON-NLS-1$
		
		// a valid region starting mid block holds the next block too
		final BraceIndenter midBlock= begin(new BraceIndenter(SPACES), "x {\naa\nb\n}\ny {\nc\n}"); //$NON-NLS-1$
		final IDocument midDocument= midBlock.getDocument();
		midBlock.setValidRegions(ImCollections.newList(
				new BasicTextRegion(midDocument.getLineOffset(1) + 1, midDocument.getLength()) ));
		
		midBlock.computeIndents(ImCollections.newList(lines(midDocument, 1, 3), lines(midDocument, 5, 6)));
		
		assertEquals("x {\naa\n    b\n}\ny {\n    c\n}", applyEdits(midBlock)); //$NON-NLS-1$
	}
	
	@Test
	public void computeIndents_blocks_followRefLineBetween() throws Exception {
		final BraceIndenter indenter= begin(new BraceIndenter(SPACES), "x {\na\nb\n        c\nd\n}"); //$NON-NLS-1$
		final IDocument document= indenter.getDocument();
		
		indenter.computeIndents(ImCollections.newList(lines(document, 1, 3), lines(document, 4, 5)));
		
		assertEquals("x {\n    a\n    b\n        c\n        d\n}", applyEdits(indenter)); //$NON-NLS-1$
	}
	
	@Test
	public void searchRefLine() throws Exception {
		// The four-argument search fails on every call, so the calls below show how the
		// three-argument form handles lines outside the regions and a failing search.
		final BraceIndenter indenter= new BraceIndenter(SPACES) {
			@Override
			public int searchRefLine(final IDocument document, final int line,
					final ImList<? extends TextRegion> validRegions, final int validRegionIdx) {
				throw new IllegalStateException();
			}
		};
		final IDocument document= new Document("x {\na\nb\nc\nd\n}"); //$NON-NLS-1$
		final ImList<TextRegion> validRegions= ImCollections.newList(
				new BasicTextRegion(document.getLineOffset(2), document.getLineOffset(2) + 1),
				new BasicTextRegion(document.getLineOffset(4), document.getLength()) );
		
		assertEquals(-1, indenter.searchRefLine(document, 0, validRegions));
		// before the first valid region, and between two
		assertThrows(BadLocationException.class,
				() -> indenter.searchRefLine(document, 1, validRegions) );
		assertThrows(BadLocationException.class,
				() -> indenter.searchRefLine(document, 3, validRegions) );
		
		assertEquals(-1, indenter.searchRefLine(document, 4, validRegions));
		assertInstanceOf(IllegalStateException.class, this.log.getLast().getThrown());
	}
	
	@Test
	public void getIndentEdits_withTabs() throws Exception {
		final BraceIndenter indenter= begin(new BraceIndenter(new BraceIndenter.Settings(4, 4, true)),
				"x {\ny {\n    z\n\t}\n}" ); //$NON-NLS-1$
		indenter.computeIndents();
		
		final TextEdit[] edits= indenter.getIndentEdits().getChildren();
		
		assertEquals(2, edits.length);
		assertEquals("\t", assertInstanceOf(InsertEdit.class, edits[0]).getText()); //$NON-NLS-1$
		assertEquals("\t\t", assertInstanceOf(ReplaceEdit.class, edits[1]).getText()); //$NON-NLS-1$
		assertEquals(4, edits[1].getLength());
	}
	
	@Test
	public void getDebugInfo() throws Exception {
		final BraceIndenter indenter= begin(new BraceIndenter(SPACES), "x {\na\n\n}"); //$NON-NLS-1$
		indenter.computeIndents();
		
		final String info= indenter.getDebugInfo();
		
		assertTrue(info.contains("   1:  a\n"), info); //$NON-NLS-1$
		assertTrue(info.contains("   1:  4 \n   2: NA \n"), info); //$NON-NLS-1$
	}
	
	@Test
	public void computeIndents_failingComputer_isLogged() throws Exception {
		final IllegalStateException cause= new IllegalStateException();
		final BraceIndenter indenter= begin(new BraceIndenter(SPACES) {
			@Override
			protected IndentComputer getIndentComputer() {
				// Its visit fails on the tree with a wrapped IllegalStateException.
				return new IndentComputer() {
					@Override
					public void init(final AbstractDocument document, final int firstLine, final int lastLine) {
					}
					@Override
					public void visit(final AstNode node) throws InvocationTargetException {
						throw new InvocationTargetException(cause);
					}
					@Override
					public void clear() {
					}
				};
			}
		}, "x {\na\n}"); //$NON-NLS-1$
		
		indenter.computeIndents();
		
		// computeIndents still returns normally. It logs the wrapped cause itself, not the
		// InvocationTargetException, and no line gets a column.
		assertEquals(cause, this.log.getLast().getThrown());
		assertArrayEquals(new int[] { -1, -1, -1 }, columns(indenter));
	}
	
}
