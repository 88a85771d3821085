/*
 * Turns the text of a grammar file into tokens in one pass, then parses them by recursive descent
 * into Definition and Expression trees. The constructor does both steps, so a finished instance
 * already holds the definitions and the side lists that Parser.Root reads: the name uses to
 * resolve, the string literals for the lexical automaton, and the aliases that use $label. The
 * cursor and the parameterLabel flag are shared by the parsing methods and matter only during
 * construction.
 */
package jp.gr.java_conf.koto.notavacc.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.gr.java_conf.koto.notavacc.Logger;

/**
 * The grammar file as it is written: its tokens, its syntax tree, and the reader that makes them.
 * A syntax error is reported as fatal at the offending token.
 */
public final class Original {

    /**
     * Reserved words are never read as identifiers, so using one as a name in a definition or a
     * body is a syntax error.
     */
    private static final Set KEYWORDS = new HashSet(Arrays
            .asList(new String[] { "token", "alias", "abstract", "parsable" }));

    /**
     * The definitions in file order.
     */
    public final List definitions = new ArrayList();

    /**
     * Every IdentifierExpression that names a definition, in file order.
     */
    public final List identifierExpressions = new ArrayList();

    /**
     * Every StringExpression, in file order.
     */
    public final List stringExpressions = new ArrayList();

    /**
     * The alias definitions whose bodies hold a "$label" label.
     */
    public final Set parameterLabelAliases = new HashSet();

    private final Logger logger;

    /**
     * Every token read, ending with an end-of-file sentinel that the parser stops at.
     */
    private final List tokens = new ArrayList();

    /**
     * Index of the next unread token; only the parsing methods move it.
     */
    private int position = 0;

    /**
     * Set by item when a $label label is read; definition clears it before each alias body and
     * reads it afterwards.
     */
    private boolean parameterLabel;

    /**
     * Reads the grammar.
     * 
     * @param sourceName
     *            the file name that the tokens report
     * @param text
     *            the contents of the file
     */
    public Original(Logger logger, String sourceName, String text) {
        this.logger = logger;
        // Counts newlines both in whitespace and inside strings, so each token records the line it
        // starts on.
        int line = 1;
        for (int i = 0;;) {
            while (i < text.length()
                   && Character.isWhitespace(text.charAt(i))) {
                if (text.charAt(i++) == '\n') {
                    line++;
                }
            }
            if (i >= text.length()) {
                break;
            }
            int start = i;
            int startLine = line;
            char c = text.charAt(i++);
            // An identifier or keyword may start with '$' but continues only with letters, digits
            // and '_', so "$label" is one token while "a$b" splits into "a" and "$b".
            if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < text.length()
                       && (Character.isLetterOrDigit(text.charAt(i)) || text
                               .charAt(i) == '_')) {
                    i++;
                }
            } else if (c == '"') {
                // A backslash takes the next character as it is.
                while (i < text.length() && text.charAt(i) != '"') {
                    // The character after a backslash is still checked for a newline, so an
                    // escaped line break is counted, and an escaped quote does not close the
                    // string.
                    if (text.charAt(i) == '\\') {
                        i++;
                    }
                    if (i < text.length() && text.charAt(i++) == '\n') {
                        line++;
                    }
                }
                // i now stands after the closing quote, so the token keeps both quotes; when the
                // text ends first, the error is reported at the opening line with a lone quote as
                // its image.
                if (i++ >= text.length()) {
                    logger.fatal(new TokenWithOrigin("\"", sourceName,
                            startLine), "A string is not closed.");
                }
            }
            // Only the two cases above extend i, so any other character is a token of its own;
            // "::" becomes two ":" tokens.
            tokens.add(new TokenWithOrigin(text.substring(start, i),
                    sourceName, startLine));
        }
        // The sentinel gives syntax errors a readable image and the last line number; isIdentifier
        // finds it by identity, since its image starts with a letter.
        tokens.add(new TokenWithOrigin("the end of file", sourceName,
                line));

        // Stops before the sentinel; an empty or blank file gives no definitions.
        while (position < tokens.size() - 1) {
            definitions.add(definition());
        }
    }

    private Definition definition() {
        if (accept("token") != null) {
            Token identifier = identifier();
            expect(";");
            return new TokenReservation(identifier);
        }
        if (accept("alias") != null) {
            Token identifier = identifier();
            expect("=");
            // Cleared here so that the flag reflects only this alias's body, including labels
            // nested deep inside it.
            parameterLabel = false;
            AliasDefinition result = new AliasDefinition(identifier,
                    expression());
            expect(";");
            if (parameterLabel) {
                parameterLabelAliases.add(result);
            }
            return result;
        }
        // At most one keyword is taken: after "abstract", "parsable" is not tried, so "abstract
        // parsable X" is a syntax error at identifier().
        Token abstractKeyword = accept("abstract");
        Token parsableKeyword = abstractKeyword == null ? accept("parsable")
                : null;
        Token identifier = identifier();
        expect("=");
        Expression expression = expression();
        expect(";");
        return new TypeDefinition(abstractKeyword, parsableKeyword,
                identifier, expression);
    }

    /**
     * A single alternative is returned unwrapped, so "A" gives an IdentifierExpression and "A | B"
     * a SelectiveExpression of two.
     */
    private Expression expression() {
        List operands = new ArrayList();
        operands.add(sequence());
        while (accept("|") != null) {
            operands.add(sequence());
        }
        return operands.size() == 1 ? (Expression) operands.get(0)
                : new SelectiveExpression(operands);
    }

    /**
     * Reads items up to a '|', ')' or ';'; if there are none, the result is an empty
     * SequentialExpression, so "X = ;" and "X = A | ;" are accepted.
     */
    private Expression sequence() {
        List operands = new ArrayList();
        while (!is("|") && !is(")") && !is(";")) {
            operands.add(item());
        }
        return operands.size() == 1 ? (Expression) operands.get(0)
                : new SequentialExpression(operands);
    }

    /**
     * Binding from loosest to tightest: a label or '@' applies to a whole item, '-' joins two
     * starred operands, '*' repeats a primary, and '#' tags a literal or a name.
     */
    private Expression item() {
        Token label = peek();
        // Needs one token of lookahead for ':'; the sentinel is never an identifier or "$label",
        // so position + 1 stays inside the list.
        if ((isIdentifier(label) || is("$label"))
            && ((Token) tokens.get(position + 1)).getImage().equals(":")) {
            // Skips both the label and the colon; labels can nest, as in "a: b: X".
            position += 2;
            if (label.getImage().equals("$label")) {
                parameterLabel = true;
            }
            return new LabeledExpression(label, item());
        }
        if (accept("@") != null) {
            return new EmbedExpression(item());
        }
        Expression operand = starred();
        if (accept("-") != null) {
            // The restriction is read, but the generator reads only the operand.
            starred();
            return new RestrictorExpression(operand);
        }
        return operand;
    }

    private Expression starred() {
        Expression result = primary();
        // Stars stack, so "X**" becomes a star of a star of X.
        while (accept("*") != null) {
            result = new StarExpression(result);
        }
        return result;
    }

    /**
     * A literal or name is consumed after the branches, but a parenthesized group returns before
     * the tag check, so only a literal or a name can take '#', and the tag comes before any '*',
     * as in "X#t*".
     */
    private Expression primary() {
        Token token = peek();
        Expression result = null;
        if (token.getImage().startsWith("\"")) {
            result = new StringExpression(new StringLiteral(token));
            // Recorded in file order so that the automaton receives every literal.
            stringExpressions.add(result);
        } else if (isIdentifier(token)) {
            result = new IdentifierExpression(token);
            // Only names in bodies are recorded here; definition names, labels and tags are never
            // resolved.
            identifierExpressions.add(result);
        } else if (accept("(") != null) {
            result = expression();
            expect(")");
            return result;
        } else {
            syntaxError();
        }
        position++;
        if (accept("#") != null) {
            result = new TagExpression(result, identifier());
        }
        return result;
    }

    private Token peek() {
        return (Token) tokens.get(position);
    }

    private boolean is(String image) {
        return peek().getImage().equals(image);
    }

    /**
     * Token images are never empty, so charAt(0) always exists; a leading '$' fails the letter
     * test, which keeps "$label" out.
     */
    private boolean isIdentifier(Token token) {
        char c = token.getImage().charAt(0);
        return token != tokens.get(tokens.size() - 1)
               && (Character.isLetter(c) || c == '_')
               && !KEYWORDS.contains(token.getImage());
    }

    /**
     * Consumes the token only on a match; null otherwise, which callers use as the test.
     */
    private Token accept(String image) {
        return is(image) ? (Token) tokens.get(position++) : null;
    }

    private void expect(String image) {
        if (accept(image) == null) {
            syntaxError();
        }
    }

    private Token identifier() {
        if (!isIdentifier(peek())) {
            syntaxError();
        }
        // Returns the identifier and moves past it.
        return (Token) tokens.get(position++);
    }

    private void syntaxError() {
        // Reports the current token, whose image is "the end of file" when the input has run out.
        logger.fatal("A syntax error at {0}.", peek());
    }

    public static class Token {

        /**
         * The text as written; a string's image keeps its quotes and backslashes.
         */
        private final String image;

        public Token(String image) {
            this.image = image;
        }

        public String getImage() {
            return image;
        }

        public String toString() {
            return image;
        }
    }

    /**
     * A token with the file and line it was read from.
     */
    public static class TokenWithOrigin extends Token {

        private final String sourceName;

        private final int line;

        public TokenWithOrigin(String image, String sourceName, int line) {
            super(image);
            this.sourceName = sourceName;
            this.line = line;
        }

        public String getSourceName() {
            return sourceName;
        }

        /**
         * @return the line, counted from 1
         */
        public int getLine() {
            return line;
        }
    }

    /**
     * Definitions keep the default identity equality, which the membership test against
     * parameterLabelAliases depends on.
     */
    public abstract static class Definition {

        private final Token identifier;

        protected Definition(Token identifier) {
            this.identifier = identifier;
        }

        public Token identifier() {
            return identifier;
        }
    }

    /**
     * "token" Identifier ";"
     */
    public static class TokenReservation extends Definition {

        public TokenReservation(Token identifier) {
            super(identifier);
        }
    }

    /**
     * "alias" Identifier "=" expression ";"
     */
    public static class AliasDefinition extends Definition {

        private final Expression expression;

        public AliasDefinition(Token identifier, Expression expression) {
            super(identifier);
            this.expression = expression;
        }

        public Expression expression() {
            return expression;
        }
    }

    /**
     * [ "abstract" | "parsable" ] Identifier "=" expression ";"
     */
    public static class TypeDefinition extends Definition {

        private final Token abstractKeyword;

        private final Token parsableKeyword;

        private final Expression expression;

        public TypeDefinition(Token abstractKeyword, Token parsableKeyword,
                Token identifier, Expression expression) {
            super(identifier);
            this.abstractKeyword = abstractKeyword;
            this.parsableKeyword = parsableKeyword;
            this.expression = expression;
        }

        /**
         * @return the keyword's token, or null
         */
        public Token abstractKeyword() {
            return abstractKeyword;
        }

        /**
         * @return the keyword's token, or null
         */
        public Token parsableKeyword() {
            return parsableKeyword;
        }

        public Expression expression() {
            return expression;
        }
    }

    public abstract static class Expression {
    }

    /**
     * An expression with a list of operands.
     */
    public abstract static class ListExpression extends Expression {

        /**
         * Holds the list that the parser built, without copying it.
         */
        private final List operands;

        protected ListExpression(List operands) {
            this.operands = operands;
        }

        public List operands() {
            return operands;
        }
    }

    /**
     * Alternatives separated by "|".
     */
    public static class SelectiveExpression extends ListExpression {

        public SelectiveExpression(List operands) {
            super(operands);
        }
    }

    /**
     * Items one after another; there may be none.
     */
    public static class SequentialExpression extends ListExpression {

        public SequentialExpression(List operands) {
            super(operands);
        }
    }

    /**
     * An expression with one operand.
     */
    public abstract static class UnaryExpression extends Expression {

        private final Expression operand;

        protected UnaryExpression(Expression operand) {
            this.operand = operand;
        }

        public Expression operand() {
            return operand;
        }
    }

    /**
     * operand "*"
     */
    public static class StarExpression extends UnaryExpression {

        public StarExpression(Expression operand) {
            super(operand);
        }
    }

    /**
     * operand "-" restriction
     */
    public static class RestrictorExpression extends UnaryExpression {

        public RestrictorExpression(Expression operand) {
            super(operand);
        }
    }

    /**
     * "@" operand
     */
    public static class EmbedExpression extends UnaryExpression {

        public EmbedExpression(Expression operand) {
            super(operand);
        }
    }

    /**
     * label ":" operand
     */
    public static class LabeledExpression extends UnaryExpression {

        /**
         * Either an identifier or the token "$label".
         */
        private final Token label;

        public LabeledExpression(Token label, Expression operand) {
            super(operand);
            this.label = label;
        }

        public Token label() {
            return label;
        }
    }

    /**
     * operand "#" tag
     */
    public static class TagExpression extends UnaryExpression {

        private final Token tag;

        public TagExpression(Expression operand, Token tag) {
            super(operand);
            this.tag = tag;
        }

        public Token tag() {
            return tag;
        }
    }

    /**
     * Each occurrence is its own instance, so a literal written twice gives two expressions that
     * the automaton maps to one terminal.
     */
    public static class StringExpression extends Expression {

        private final StringLiteral string;

        public StringExpression(StringLiteral string) {
            this.string = string;
        }

        public StringLiteral string() {
            return string;
        }
    }

    /**
     * A string literal; its token's image keeps the quotes and backslashes.
     */
    public static class StringLiteral {

        private final Token token;

        public StringLiteral(Token token) {
            this.token = token;
        }

        public Token token() {
            return token;
        }
    }

    public static class IdentifierExpression extends Expression {

        /**
         * A use of a defined name, resolved later by Parser through its image.
         */
        private final Token name;

        public IdentifierExpression(Token name) {
            this.name = name;
        }

        public Token name() {
            return name;
        }
    }
}
