/*
 * Records where a CGA token or tree node lies in a file's source as a zero-based line, a character
 * offset and a length, together with the build state whose line table turns line and column into
 * that offset. The constructors choose either a token or the tree node's own position and pass it
 * through the set overloads, which all end in the four-argument set. For the listed token types,
 * the length comes from a fixed spelling given by getText. Regions can be widened with add to
 * cover several tokens. They compare equal when file, start, line and length all match.
 */
package com.esri.lang.cga;

import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.RefUtilities;
import org.corebounce.util.RegionUtilities;

/**
 * The Class CGARegion. Represents the region within the source code that is covered by a CGA statement or expression.
 */
public final class CGARegion implements IRegionXFile {

    /**
     * All three stay -1 when no position was recorded, for example when the token or the text was
     * null.
     */
    private int lineZeroBased = -1;
    private int start = -1;
    private int length = -1;
    /**
     * Build state of the file the region belongs to; getFile, toString, getContents and
     * getBuildState all read it.
     */
    private ICGABuildState resource;

    /**
     * Instantiates a new CGA region.
     *
     * @param ref
     *            the resource
     * @param tok
     *            the token
     */
    public CGARegion(CGAFileReference ref, Token tok) {
        // A null token leaves the region unset and the resource null, so getFile will then fail on
        // the null resource.
        if (tok != null)
            set(ref, tok);
    }

    /**
     * Instantiates a new CGA region.
     *
     * @param resource
     *            the resource
     * @param tok
     *            the token
     */
    public CGARegion(ICGABuildState resource, Token tok) {
        set(resource, tok);
    }

    /**
     * Instantiates a new CGA region for a tree node.
     *
     * @param env
     *            the env
     * @param ref
     *            the ref
     * @param node
     *            the node
     */
    public CGARegion(CGAFunctionEnvironment env, CGAFileReference ref, Tree node) {
        // A node that is not a CommonTree leaves the whole region unset, including the build
        // state.
        if (node instanceof CommonTree) {
            Token tok = ((CommonTree) node).getToken();
            // Without an environment or a token start index there is no token stream to consult,
            // so the node's own line and column are used.
            if (env == null || node.getTokenStartIndex() < 0)
                set(ref, (CommonTree) node);
            else if (tok.getCharPositionInLine() >= 0) {
                // A line of 0 counts as having no position, so the environment's token at the
                // node's start index supplies the text and position instead.
                if (node.getLine() == 0)
                    set(ref, env.getToken(node.getTokenStartIndex()));
                else
                    set(ref, (CommonTree) node);
            } else {
                // token has no position: take it from the source token stream
                int idx = node.getTokenStartIndex();
                // For a NEG token, tokens are skipped forward until a MINUS or NEG token is found, and
                // its position is used. This relies on such a token following in the stream,
                // otherwise env.getToken runs past the end.
                if (tok.getType() == CGAParser.NEG)
                    while (!isMinus(env.getToken(idx)))
                        ++idx;
                TreeUtilities.copyTokenPosition(env.getToken(idx), tok);
                set(ref, tok);
            }
        }
    }

    /**
     * MINUS and NEG are the two token types that getText renders as "-".
     */
    private static boolean isMinus(Token tok) {
        return tok.getType() == CGAParser.MINUS || tok.getType() == CGAParser.NEG;
    }

    /**
     * Maps each listed token type to a fixed spelling that sets the region's length; SCALE gives
     * "s", so its region is 1 character long. Unlisted types use the token's own text.
     */
    private static String getText(Token tok) {
        switch (tok.getType()) {
        case CGAParser.VERSION:
            return "version";
        case CGAParser.IMPORT:
            return "import";
        case CGAParser.LPAREN:
            return "(";
        case CGAParser.RPAREN:
            return ")";
        case CGAParser.STYLE:
            return "style";
        case CGAParser.EXTENDS:
            return "extends";
        case CGAParser.ASSIGN:
            return "=";
        case CGAParser.ELSE:
            return "else";
        case CGAParser.ARROW:
            return "-->";
        case CGAParser.COLON:
            return ":";
        case CGAParser.CASE:
            return "case";
        case CGAParser.PUSH:
            return "[";
        case CGAParser.POP:
            return "]";
        case CGAParser.NIL:
            return "NIL";
        case CGAParser.SPLIT:
            return "split";
        case CGAParser.COMP:
            return "comp";
        case CGAParser.SETBACK:
            return "setback";
        case CGAParser.SHAPEL:
            return "shapeL";
        case CGAParser.SHAPEU:
            return "shapeU";
        case CGAParser.SHAPEO:
            return "shapeO";
        case CGAParser.SCATTER:
            return "scatter";
        case CGAParser.SCALE:
            return "s";
        case CGAParser.TRANSLATE:
            return "t";
        case CGAParser.SETUPPROJECTION:
            return "setupProjection";
        case CGAParser.TILEUV:
            return "tileUV";
        case CGAParser.SET:
            return "set";
        case CGAParser.SEL:
            return "sel";
        case CGAParser.STAR:
            return "*";
        case CGAParser.BAR:
            return "|";
        case CGAParser.OR:
            return "||";
        case CGAParser.AND:
            return "&&";
        case CGAParser.EQ:
            return "==";
        case CGAParser.NEQ:
            return "!=";
        case CGAParser.NOT:
            return "!";
        case CGAParser.GT:
            return ">";
        case CGAParser.GE:
            return ">=";
        case CGAParser.LT:
            return "<";
        case CGAParser.LE:
            return "<=";
        case CGAParser.PLUS:
            return "+";
        case CGAParser.MINUS:
        case CGAParser.NEG:
            return "-";
        case CGAParser.SLASH:
            return "/";
        case CGAParser.MOD:
            return "%";
        default:
            return tok.getText();
        }
    }

    /**
     * A tree node with no token falls back to the tree's own text.
     */
    private static String getText(CommonTree cmt) {
        Token tok = cmt.getToken();
        return tok == null ? cmt.getText() : getText(tok);
    }

    /**
     * The first referent of the file reference serves as the build state.
     */
    private void set(CGAFileReference ref, Token tok) {
        set(ref.getFirstReferent(), tok);
    }

    private void set(ICGABuildState buildState, Token tok) {
        set(buildState, getText(tok), tok.getLine(), tok.getCharPositionInLine());
    }

    private void set(CGAFileReference ref, CommonTree cmt) {
        set(ref.getFirstReferent(), getText(cmt), cmt.getLine(), cmt.getCharPositionInLine());
    }

    /**
     * Every set overload ends here; the build state is stored before the null-text check, so it is
     * kept even when no position is recorded.
     */
    private void set(ICGABuildState buildState, String text, int line, int charStart) {
        resource = buildState;
        // Null text leaves line, start and length as they were.
        if (text == null)
            return;
        if (text.startsWith("\r\n")) {
            lineZeroBased = line - 1;
            length = text.length() - 2;
            // Without a build state the start keeps its previous value, which is -1 for a new
            // region.
            if (buildState != null)
                start = buildState.getLineStart(lineZeroBased);
        } else {
            lineZeroBased = line - 2;
            length = text.length();
            if (buildState != null)
                start = buildState.getLineStart(lineZeroBased) + charStart;
        }
    }

    @Override
    public String toString() {
        String s;
        try {
            // Any failure while reading the text, including a null resource, is shown as the
            // exception's class name in angle brackets rather than thrown.
            s = resource.get(getStart(), getLength());
        } catch (Throwable ig) {
            s = '<' + ig.getClass().getName() + '>';
        }
        // A null resource prints as null here instead of calling getFile.
        return (resource == null ? null : getFile()) + ":" + getLineZeroBased() + '(' + getStart() + ":" + getLength() + ") '" + s + "'";
    }

    public int getLength() {
        return length;
    }

    @Override
    public int getLineZeroBased() {
        return lineZeroBased;
    }

    @Override
    public XFile getFile() {
        // Throws NullPointerException when no build state was set.
        return resource.getFile();
    }

    @Override
    public int getStart() {
        return start;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setLineZeroBased(int lineZeroBased) {
        this.lineZeroBased = lineZeroBased;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CGARegion))
            return false;
        CGARegion reg = (CGARegion) obj;
        // Files are compared through RefUtilities.refEquals; getFile is called on both regions, so
        // each needs a build state.
        if (RefUtilities.refEquals(getFile(), reg.getFile()) && getStart() == reg.getStart() && getLineZeroBased() == reg.getLineZeroBased() && getLength() == reg.getLength())
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing by start alone agrees with equals, because equal regions share a start.
        return getStart();
    }

    public String getContents() {
        try {
            // Returns the source from the beginning of the region's line to the end of the file,
            // not just the region's own characters.
            return resource.getCGASourceCode().substring(resource.getLineStart(getLineZeroBased()));
        } catch (Throwable ig) {
            // Any failure, such as a null build state or an unset line, yields an empty string.
            return "";
        }
    }

    public void add(IRegionXFile oth) {
        // The other region must have no file or the same file as this one.
        assert oth.getFile() == null || oth.getFile().equals(getFile());
        // Both bounds are computed before any field changes, so RegionUtilities.end still sees
        // this region unchanged.
        int st = Math.min(oth.getStart(), getStart());
        int nd = Math.max(RegionUtilities.end(oth), RegionUtilities.end(this));
        length = nd - st;
        // The line is taken as the smaller of the two, independently of which region supplied the
        // start.
        lineZeroBased = Math.min(oth.getLineZeroBased(), getLineZeroBased());
        start = st;
    }

    public ICGABuildState getBuildState() {
        return resource;
    }


}
