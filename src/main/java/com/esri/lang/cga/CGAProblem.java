/*
 * Describes a compile error or warning as an Eclipse IStatus over a character range of a
 * CGAFileReference. Errors take their position from a RecognitionException's line and column or
 * from a CGAException's region. Warnings start from an empty region that expand widens over a
 * syntax tree. Equality uses the resource reference, the range and the message, which lets
 * CGAProblems drop duplicate reports.
 */
package com.esri.lang.cga;

import com.esri.cgac.Activator;
import com.procedural.lang.cga.parser.CGAParser;

import java.util.EnumSet;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.corebounce.util.RefUtilities;
import org.corebounce.util.RegionUtilities;
import org.eclipse.core.runtime.IStatus;

public class CGAProblem implements IStatus {

	private static final IStatus[] EMPTY_IStatusA = new IStatus[0];
	/**
	 * Single-level and combined filters for CGAProblems.has and getAll.
	 */
	public final static EnumSet<Level> ERROR = EnumSet.of(Level.ERROR);
	public final static EnumSet<Level> WARNING = EnumSet.of(Level.WARNING);
	public final static EnumSet<Level> ALL = EnumSet.allOf(Level.class);

	public enum Level {

		/**
		 * Each level carries the matching IStatus severity, which getCode, getSeverity and matches
		 * return or test.
		 */
		WARNING(org.eclipse.core.runtime.IStatus.WARNING),
		ERROR(org.eclipse.core.runtime.IStatus.ERROR);

		private int severity;
		
		private Level(int i) {
			this.severity = i;
		}

		public int getSeverity() {
			return severity;
		}

	}

	private final Throwable exception;

	private int lineZeroBased;
	private int charStart;
	private int charEnd;
	private final Level level;
	private final CGAFileReference resource;

	public CGAProblem(final CGAFileReference resource, Throwable exception) {
		this.exception = exception;
		this.level = Level.ERROR;
		this.resource = resource;
		if (exception instanceof RecognitionException) {
			final RecognitionException re = (RecognitionException) exception;
			this.lineZeroBased = re.line-2;
			this.charStart = resource.getLineStart(this.lineZeroBased)+re.charPositionInLine;
			// The width is the offending token's text length, or 1 when there is no token or no
			// text.
			this.charEnd = this.charStart + (re.token == null || re.token.getText() == null ? 1 : re.token.getText().length());
		} else if (exception instanceof CGAException) {
			final CGAException e = (CGAException) exception;
			this.lineZeroBased = e.getLineZeroBased();
			this.charStart = e.getStart();
			this.charEnd = RegionUtilities.end(e);
		} else {
			// Other exceptions are placed on the first character of the resource.
			this.lineZeroBased = 0;
			this.charStart = 0;
			this.charEnd = 1;
		}
	}
	
	public CGAProblem(final CGAFileReference resource, final String message) {
		this.exception = new Exception(message);
		this.level = Level.WARNING;
		this.lineZeroBased = Integer.MAX_VALUE; // compare with max
		this.charStart = Integer.MAX_VALUE; // compare with max
		// Together with the MAX_VALUE starts, this empty region lets the min/max steps in expand
		// take the first node's bounds.
		this.charEnd = 0;
		this.resource = resource;
	}
		
	public CGAProblem(final CGAFileReference resource, final String message, final Tree subTree) {
		this.exception = new Exception(message);
		this.level = Level.WARNING;
		this.lineZeroBased = Integer.MAX_VALUE; // compare with max
		this.charStart = Integer.MAX_VALUE; // compare with max
		this.charEnd = 0;
		this.resource = resource;
		this.expand(resource, subTree);
	}
	
	// Grows the problem region to cover the tree and its children
	private void expand(final CGAFileReference resource, final Tree tree) {
		final int i = tree.getLine()-2;
		switch(tree.getType()) {
		// A definition's name starts with the preprocessor's "\r\n" marker: the region starts on the
		// following line and its length drops those two characters.
		case CGAParser.DEFNAME:
			this.lineZeroBased = Math.min(this.lineZeroBased, i+1);
			this.charStart = Math.min(this.charStart, resource.getLineStart(i+1));
			this.charEnd = Math.max(this.charEnd, resource.getLineStart(i+1)+tree.getText().length()-2); // -2 removes the marker
			break;
		// Structural nodes add no range of their own, but their children are still visited below.
		case CGAParser.PCOND:
		case CGAParser.COND:
		case CGAParser.CONDITIONS:
		case CGAParser.OPSEQ:
		case CGAParser.NOSIZE:
		case CGAParser.CASES:	
		case CGAParser.STACKED:
			break;
		default:
			this.lineZeroBased = Math.min(this.lineZeroBased, i);
			this.charStart = Math.min(this.charStart, resource.getLineStart(i)+tree.getCharPositionInLine());
			this.charEnd = Math.max(this.charEnd, resource.getLineStart(i)+tree.getCharPositionInLine()+tree.getText().length());
		}
		for (int c=0; c<tree.getChildCount(); c++) {
			expand(resource, tree.getChild(c));
		}
	} // private void expand(final CGAFileReference resource, final Tree tree)

	public Throwable getCause() {
		return this.exception;
	}
	
	public String getMessage() {
		String name = this.exception.getMessage();
		// Without a message, the name is built from the class name after its last dot, with a
		// trailing "Exception" removed and a space put before each capital. For example,
		// java.lang.IllegalStateException becomes " Illegal State".
		if (name == null) {
			name = this.exception.getClass().getName();
			name = name.substring(name.lastIndexOf('.')+1, name.length());
			if (name.endsWith("Exception")) {
				name = name.substring(0, name.length()-"Exception".length());
			}
			final StringBuilder capitalized = new StringBuilder();
			int i = 0;
			for (; i < name.length(); i++) {
				if (Character.isUpperCase(name.charAt(i))) {
					capitalized.append(" ");
				}
				capitalized.append(name.charAt(i));
			}
			name = capitalized.toString();
		}
		// The offending token's text is appended in parentheses when one is known.
		if (this.exception instanceof RecognitionException && ((RecognitionException) this.exception).token != null) {
			name += " ("+((RecognitionException) this.exception).token.getText()+")";
		}
		return name;
	}
	
	public int getLineOneBased() {
		return this.lineZeroBased+1;
	}
	
	public int getCharStart() {
		return this.charStart;
	}
	
	public int getCharEnd() {
		return this.charEnd;
	}
	
	public String toString() {
		return this.getLineOneBased()+":"+this.getCharStart()+":"+this.getCharEnd()+":"+getMessage();
	}

	public Level getLevel() {
		return this.level;
	}
	
	public int hashCode() {
		// Equal problems always share charStart, so this hash agrees with equals.
		return this.charStart;
	}
	
	public boolean equals(final Object object) {
		// A non-CGAProblem argument fails the cast, which is caught and returns false.
		try {
			final CGAProblem other = (CGAProblem) object;
			return other != null
					&& RefUtilities.refEquals(other.resource, resource)
					&& other.charStart == this.charStart
					&& other.charEnd == this.charEnd
					&& other.getMessage().equals(this.getMessage());
		} catch (Exception ex) {
			return false;
		}
	}
	
	public CGAFileReference getSource() {
		return this.resource;
	}

	public IStatus[] getChildren() {
		return EMPTY_IStatusA;
	}

	public int getCode() {
		return this.level.getSeverity();
	}

	public Throwable getException() {
		return this.exception;
	}

	public String getPlugin() {
		return Activator.ID;
	}

	public int getSeverity() {
		return this.level.getSeverity();
	}

	public boolean isMultiStatus() {
		return false;
	}

	public boolean isOK() {
		// Neither level has the OK severity, so this is never true.
		return this.getSeverity() == org.eclipse.core.runtime.IStatus.OK ? true : false;
	}

	public boolean matches(int mask) {
		return (this.getSeverity() & mask) != 0 ? true : false;
	}
	
}
