/*
 * CGA grammar for the ANTLR 3.0.1 tool: CGALexer and CGAParser build the trees that
 * CGACompiler, CGAEnvironment.ruleOrShapeOp and CGAFunctionEnvironment.expression read.
 *
 * The callers switch on token numbers, so the tokens{} list below fixes them: its names get
 * 4, 5, ... in declaration order (DEFNAME=4 ... WS=73, see CGAParserTest). Do not reorder it.
 *
 * The lexer reads CGAPreprocessor output: a "\r" marks the line break before every top-level
 * definition, and the marker, the indentation, an attr/const qualifier and the name form one
 * DEFNAME token. Comments are already blanked by the preprocessor.
 *
 * Choices the callers leave open: case and percentage conditionals both end with "else";
 * "Name -->" with nothing after it declares a rule forward; "%" right after a number is a
 * percentage only when ':' follows; s and t also serve as names outside operations.
 *
 * Syntax errors: every error inside a top-level item is reported once (with the global token
 * index the tree carries), the item is dropped from the tree and parsing resumes at the next
 * item. A character no token starts with becomes an ERROR token, so the parser reports it.
 */
grammar CGA;

options {
	output = AST;
	ASTLabelType = CommonTree;
}

tokens {
	DEFNAME;                    // 4: "\r\n" indentation (attr|const)? name
	ID;                         // 5
	VERSION = 'version';        // 6
	STRING;                     // 7
	IMPORT = 'import';          // 8
	LPAREN = '(';               // 9
	RPAREN = ')';               // 10
	STYLE = 'style';            // 11
	EXTENDS = 'extends';        // 12
	ANNOTATION;                 // 13: @Name
	ASSIGN = '=';               // 14
	ELSE = 'else';              // 15
	ARROW;                      // 16: -->
	PERCENT;                    // 17: 30%
	COLON = ':';                // 18
	CASE = 'case';              // 19
	PUSH = '[';                 // 20
	POP = ']';                  // 21
	NIL = 'NIL';                // 22
	SPLIT = 'split';            // 23
	COMP = 'comp';              // 24
	SETBACK = 'setback';        // 25
	SHAPEL = 'shapeL';          // 26
	SHAPEU = 'shapeU';          // 27
	SHAPEO = 'shapeO';          // 28
	SCATTER = 'scatter';        // 29
	SCALE = 's';                // 30
	TRANSLATE = 't';            // 31
	SETUPPROJECTION = 'setupProjection'; // 32
	TILEUV = 'tileUV';          // 33
	SET = 'set';                // 34
	SEL = 'sel';                // 35
	STAR = '*';                 // 36
	BAR = '|';                  // 37
	OR = '||';                  // 38
	AND = '&&';                 // 39
	EQ = '==';                  // 40
	NEQ = '!=';                 // 41
	NOT = '!';                  // 42
	GT = '>';                   // 43
	GE = '>=';                  // 44
	LT = '<';                   // 45
	LE = '<=';                  // 46
	BOOL;                       // 47: true false
	PLUS = '+';                 // 48
	MINUS;                      // 49: -
	SLASH = '/';                // 50
	MOD = '%';                  // 51
	REL = '\'';                 // 52
	FLT = '~';                  // 53
	RATIO = '\\';               // 54
	NUMBER;                     // 55
	NEG;                        // 56: unary minus
	PCOND;                      // 57: percentage conditional
	COND;                       // 58: case conditional
	CONDITIONS;                 // 59: conditions of 57/58
	OPSEQ;                      // 60: operation sequence
	NOSIZE;                     // 61: split node without size
	CASES;                      // 62: cases of 57/58
	COMBINE_COLON;              // 63: label : ops
	COMBINE_ASSIGN;             // 64: label = ops
	STACKED;                    // 65: [ ops ]
	LBRACE = '{';               // 66
	RBRACE = '}';               // 67
	COMMA = ',';                // 68
	ERROR;                      // 69: a character no token starts with
	RESERVED70;
	RESERVED71;
	RESERVED72;
	WS;                         // 73: hidden, kept in the token list
}

@header {
package com.procedural.lang.cga.parser;
}

@lexer::header {
package com.procedural.lang.cga.parser;
}

@members {
	/** Tokens that start a top-level item; after an error the parser skips to one of them. */
	private static final BitSet ITEM_START = new BitSet();
	static {
		ITEM_START.add(DEFNAME);
		ITEM_START.add(VERSION);
		ITEM_START.add(IMPORT);
		ITEM_START.add(STYLE);
		ITEM_START.add(ANNOTATION);
	}

	/**
	 * No single-token repair: the error goes to the enclosing item, which is reported once
	 * and dropped.
	 */
	public void recoverFromMismatchedToken(IntStream input, RecognitionException e, int ttype, BitSet follow)
			throws RecognitionException {
		throw e;
	}

	public void recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow)
			throws RecognitionException {
		throw e;
	}

	/**
	 * Gives the exception the global index of its token, the one tree nodes carry. An error
	 * at the end of an item (at the next item or at EOF) is moved to the last token of the
	 * broken item, so it stays inside that item's range.
	 */
	protected RecognitionException position(RecognitionException e) {
		Token t = e.token;
		if (t == null || t.getTokenIndex() < 0 || t.getType() == Token.EOF || ITEM_START.member(t.getType())) {
			Token last = input.LT(-1);
			if (last != null && last.getTokenIndex() >= 0) {
				e.token = last;
				e.line = last.getLine();
				e.charPositionInLine = last.getCharPositionInLine();
				t = last;
			}
		}
		if (t != null && t.getTokenIndex() >= 0)
			e.index = t.getTokenIndex();
		return e;
	}

	/** Reports the error and skips to the next top-level item. */
	protected void resync(RecognitionException e, int start) {
		reportError(position(e));
		if (input.index() == start)
			input.consume();
		consumeUntil(input, ITEM_START);
	}

	/** Tokens before the first item are reported once and skipped. */
	protected void skipLeading() {
		if (input.LA(1) != Token.EOF && !ITEM_START.member(input.LA(1)))
			resync(new NoViableAltException("top level", 0, 0, input), -1);
	}

	/** An item must end where the next one (or EOF) starts. */
	protected void expectItemEnd() throws RecognitionException {
		if (input.LA(1) != Token.EOF && !ITEM_START.member(input.LA(1)))
			throw new NoViableAltException("end of definition", 0, 0, input);
	}
}

@lexer::members {
	/** A number directly followed by a percent sign is a probability when ':' comes next. */
	private boolean percentFollows() {
		if (input.LA(1) != '%')
			return false;
		int i = 2;
		while (input.LA(i) == ' ' || input.LA(i) == '\t' || input.LA(i) == '\n')
			i++;
		return input.LA(i) == ':';
	}
}

@rulecatch {
	catch (RecognitionException re) {
		throw re;
	}
}

// ---------------------------------------------------------------- top level

/** A nil root with the items in source order and EOF last. */
cga
	:	{ skipLeading(); } item* EOF
	;

item
@init {
	int fsp = _fsp;
	int start = input.index();
}
	:	( version | importDecl | styleDecl | annotation | definition ) { expectItemEnd(); }
	;
	catch [RecognitionException re] {
		_fsp = fsp;
		resync(re, start);
	}

/** ^(version STRING) */
version
	:	VERSION^ STRING
	;

/** ^(import NAME STYLE* PATH ( '(' ^(= ID expr?)* ')' )?) */
importDecl
	:	IMPORT^ ID ( LPAREN! ( ID ( COMMA! ID )* )? RPAREN! )? COLON! STRING importOverrides?
	;

importOverrides
	:	LPAREN ( importOverride ( COMMA! importOverride )* )? RPAREN
	;

importOverride
	:	name ASSIGN^ expression
	|	name -> ^(ASSIGN["="] name)
	;

/** ^(style NAME PARENT?) */
styleDecl
	:	STYLE^ ID ( EXTENDS! ID )?
	;

/** ^(@Name arg*) where arg is ^(= ID expr) or an expression */
annotation
	:	ANNOTATION^ ( LPAREN! ( annotationArg ( COMMA! annotationArg )* )? RPAREN! )?
	;

annotationArg
	:	name ASSIGN^ expression
	|	expression
	;

/** ^(= ^(DEFNAME ID*) expr) for attr, const and functions, ^(--> ^(DEFNAME ID*) body?) for rules */
definition
	:	signature ( ASSIGN^ expression | ARROW^ ruleBody? )
	;

signature
	:	DEFNAME^ ( LPAREN! ( name ( COMMA! name )* )? RPAREN! )?
	;

/** An identifier; the keywords s and t are also names outside operations. */
name
	:	ID
	|	k=SCALE -> ID[$k]
	|	k=TRANSLATE -> ID[$k]
	;

// ---------------------------------------------------------------- rules

ruleBody
	:	ruleConditional
	|	opseq
	;

ruleConditional
	:	( PERCENT COLON ruleBody )+ ELSE COLON ruleBody
		-> ^(PCOND ^(CONDITIONS PERCENT+ ELSE) ^(CASES ruleBody+))
	|	( CASE orExpr COLON ruleBody )+ ELSE COLON ruleBody
		-> ^(COND ^(CONDITIONS orExpr+ ELSE) ^(CASES ruleBody+))
	;

opseq
	:	op+ -> ^(OPSEQ op+)
	;

op
	:	ID^ ( LPAREN! ( arg ( COMMA! arg )* )? RPAREN! )?
	|	NIL
	|	stacked
	|	( SCALE^ | TRANSLATE^ | SETUPPROJECTION^ | TILEUV^ ) LPAREN! arg ( COMMA! arg )* RPAREN!
	|	SET^ LPAREN! expression COMMA! expression RPAREN!
	|	split
	|	comp
	|	setback
	|	shapeLUO
	|	scatter
	;

/** ^(STACKED '[' op* ']') */
stacked
	:	PUSH op* POP -> ^(STACKED PUSH op* POP)
	;

/** An argument; a leading ' or ~ wraps it: ^(' expr) */
arg
	:	( REL^ | FLT^ ) expression
	|	expression
	;

/** ^(split SEL SEL? FLOAT? ')' node+ '*'?) */
split
	:	SPLIT^ LPAREN! expression ( COMMA! expression ( COMMA! expression )? )? RPAREN splitBody
	;

splitBody
	:	LBRACE! splitNode ( BAR! splitNode )* RBRACE! STAR?
	;

/** ^(: PREFIX? SIZE content+ '*'?), or ^(: NOSIZE node+ '*'?) for a nested { ... } */
splitNode
	:	( REL | FLT | RATIO )? addExpr COLON^ splitContent
	|	b=LBRACE splitNode ( BAR splitNode )* RBRACE STAR?
		-> ^(COLON[$b, ":"] NOSIZE[$b] splitNode+ STAR?)
	;

splitContent
	:	opseq
	|	splitBody
	;

/** ^(comp SEL combine+) */
comp
	:	COMP^ LPAREN! expression RPAREN! combineBody
	;

/** ^(setback FLOAT FLOAT? ')' combine+) */
setback
	:	SETBACK^ LPAREN! arg ( COMMA! arg )? RPAREN combineBody
	;

/** ^(shapeL|shapeU|shapeO FLOAT+ combine+) */
shapeLUO
	:	( SHAPEL^ | SHAPEU^ | SHAPEO^ ) LPAREN! arg ( COMMA! arg )* RPAREN! combineBody
	;

combineBody
	:	LBRACE! combineNode ( BAR! combineNode )* RBRACE!
	;

/** ^(COMBINE_COLON LABEL opseq) for "label : ops", ^(COMBINE_ASSIGN LABEL opseq) for "label = ops" */
combineNode
	:	addExpr ( c=COLON | c=ASSIGN ) opseq
		-> { $c.getType() == COLON }? ^(COMBINE_COLON[$c] addExpr opseq)
		-> ^(COMBINE_ASSIGN[$c] addExpr opseq)
	;

/** ^(scatter SEL FLOAT SEL (SEL FLOAT)? opseq) */
scatter
	:	SCATTER^ LPAREN! arg ( COMMA! arg )* RPAREN! LBRACE! opseq RBRACE!
	;

// ---------------------------------------------------------------- expressions

expression
	:	conditional
	|	orExpr
	;

conditional
	:	( PERCENT COLON expression )+ ELSE COLON expression
		-> ^(PCOND ^(CONDITIONS PERCENT+ ELSE) ^(CASES expression+))
	|	( CASE orExpr COLON expression )+ ELSE COLON expression
		-> ^(COND ^(CONDITIONS orExpr+ ELSE) ^(CASES expression+))
	;

orExpr
	:	andExpr ( OR^ andExpr )*
	;

andExpr
	:	eqExpr ( AND^ eqExpr )*
	;

eqExpr
	:	relExpr ( ( EQ^ | NEQ^ ) relExpr )*
	;

relExpr
	:	addExpr ( ( GT^ | GE^ | LT^ | LE^ ) addExpr )*
	;

addExpr
	:	mulExpr ( ( PLUS^ | MINUS^ ) mulExpr )*
	;

mulExpr
	:	unary ( ( STAR^ | SLASH^ | MOD^ ) unary )*
	;

unary
	:	MINUS unary -> ^(NEG unary)
	|	NOT^ unary
	|	primary
	;

/** A parenthesised expression keeps its own root; that root's token range includes the parentheses. */
primary
	:	NUMBER
	|	STRING
	|	BOOL
	|	ID^ ( LPAREN! ( arg ( COMMA! arg )* )? RPAREN! )?
	|	k=SCALE -> ID[$k]
	|	k=TRANSLATE -> ID[$k]
	|	SEL^ LPAREN! expression RPAREN!
	|	LPAREN expression RPAREN -> expression
	;

// ---------------------------------------------------------------- lexer

DEFNAME
	:	'\r'
		(	( '\n' ( ' ' | '\t' )* ID_START )=>
			'\n' ( ' ' | '\t' )* ( ( 'attr' | 'const' ) ( ' ' | '\t' )+ )? ID_START ID_PART*
		|	{ $type = WS; $channel = HIDDEN; } // a marker without a name
		)
	;

BOOL
	:	'true'
	|	'false'
	;

ID
	:	ID_START ID_PART*
	;

ANNOTATION
	:	'@' ID_START ID_PART*
	;

STRING
	:	'"' ( '\\' ~( '\n' | '\r' ) | ~( '"' | '\\' | '\n' | '\r' ) )*
		( '"' | { $type = ERROR; } ) // unterminated
	;

/** A number, or a PERCENT like 30% when a ':' follows the '%'. */
NUMBER
	:	( DIGIT+ ( '.' DIGIT* )? | '.' DIGIT+ ) ( ( ( 'e' | 'E' ) ( '+' | '-' )? DIGIT )=> EXPONENT )?
		( { percentFollows() }?=> '%' { $type = PERCENT; } )?
	;

/** '-', or '-->' (so that a--b is a minus twice) */
MINUS
	:	'-' ( ( '->' )=> '->' { $type = ARROW; } )?
	;

WS
	:	( ' ' | '\t' | '\n' | '\f' )+ { $channel = HIDDEN; }
	;

/** Any other character; the parser reports it with its position. */
ERROR
	:	.
	;

// only name the types that NUMBER and MINUS set
fragment PERCENT
	:	'%'
	;

fragment ARROW
	:	'-->'
	;

fragment ID_START
	:	'a'..'z' | 'A'..'Z' | '_'
	;

fragment ID_PART
	:	ID_START | '0'..'9' | '.' | '$'
	;

fragment DIGIT
	:	'0'..'9'
	;

fragment EXPONENT
	:	( 'e' | 'E' ) ( '+' | '-' )? DIGIT+
	;
