/*
 * Parses one grammar that uses every syntax form and walks the Root tree it returns. expression
 * gives the i-th type definition's right side, and image reads the token text of a string or
 * identifier expression. The assertions show that only type definitions are counted in
 * typeDefinitions, with token and alias definitions kept apart. Operators nest with the label
 * outermost, then embed, restrictor and star. A parenthesised choice yields the
 * SelectiveExpression itself.
 */
package jp.gr.java_conf.koto.notavacc.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import jp.gr.java_conf.koto.notavacc.Grammars;
import jp.gr.java_conf.koto.notavacc.parser.Original.AliasDefinition;
import jp.gr.java_conf.koto.notavacc.parser.Original.EmbedExpression;
import jp.gr.java_conf.koto.notavacc.parser.Original.Expression;
import jp.gr.java_conf.koto.notavacc.parser.Original.IdentifierExpression;
import jp.gr.java_conf.koto.notavacc.parser.Original.LabeledExpression;
import jp.gr.java_conf.koto.notavacc.parser.Original.RestrictorExpression;
import jp.gr.java_conf.koto.notavacc.parser.Original.SelectiveExpression;
import jp.gr.java_conf.koto.notavacc.parser.Original.SequentialExpression;
import jp.gr.java_conf.koto.notavacc.parser.Original.StarExpression;
import jp.gr.java_conf.koto.notavacc.parser.Original.StringExpression;
import jp.gr.java_conf.koto.notavacc.parser.Original.TagExpression;
import jp.gr.java_conf.koto.notavacc.parser.Original.Token;
import jp.gr.java_conf.koto.notavacc.parser.Original.TokenReservation;
import jp.gr.java_conf.koto.notavacc.parser.Original.TypeDefinition;
import jp.gr.java_conf.koto.notavacc.parser.Parser.Root;

import org.junit.Test;

public class ParserTest {

    private static Expression expression(Root root, int index) {
        return ((TypeDefinition) root.typeDefinitions().get(index)).expression();
    }

    private static String image(Expression expression) {
        // Handles only string and identifier expressions; any other kind fails the cast.
        Token token = expression instanceof StringExpression
                ? ((StringExpression) expression).string().token()
                : ((IdentifierExpression) expression).name();
        return token.getImage();
    }

    @Test
    public void eachSyntaxFormGivesItsTree() throws IOException {
        Root root = Grammars.parse("token T;\n"
                + "alias L = $label:\"s\";\n"
                + "alias M = \"m\";\n"
                + "abstract X = ;\n"
                + "parsable P = T | \"a\" \"b\" | ;\n"
                + "Q = l:@T* - \"r\";\n"
                + "R = (\"a\" | \"\\\"\");\n"
                + "S = T#u;\n");
        assertTrue(root.getDefinition(new Token("T")) instanceof TokenReservation);
        assertEquals(2, root.aliasDefinitions().size());
        assertTrue(root.hasExplicitParameterLabel((AliasDefinition) root
                .aliasDefinitions().get(0)));
        assertFalse(root.hasExplicitParameterLabel((AliasDefinition) root
                .aliasDefinitions().get(1)));

        // Index 0 is X, because token and alias definitions are not in typeDefinitions; P, Q, R
        // and S follow at 1 to 4.
        TypeDefinition x = (TypeDefinition) root.typeDefinitions().get(0);
        assertEquals("abstract", x.abstractKeyword().getImage());
        assertNull(x.parsableKeyword());
        // An empty right side is a SequentialExpression with no operands.
        assertTrue(((SequentialExpression) x.expression()).operands().isEmpty());

        TypeDefinition p = (TypeDefinition) root.typeDefinitions().get(1);
        assertEquals("P", root.getCanonicalName(p));
        assertEquals("parsable", p.parsableKeyword().getImage());
        List choices = ((SelectiveExpression) p.expression()).operands();
        // The trailing empty alternative counts as the third choice.
        assertEquals(3, choices.size());
        assertEquals("T", image((Expression) choices.get(0)));
        List sequence = ((SequentialExpression) choices.get(1)).operands();
        // String images keep their quotes.
        assertEquals("\"b\"", image((Expression) sequence.get(1)));

        // Q = l:@T* - "r" nests label, embed, restrictor and star, in that order from the outside
        // in.
        LabeledExpression labeled = (LabeledExpression) expression(root, 2);
        assertEquals("l", labeled.label().getImage());
        EmbedExpression embed = (EmbedExpression) labeled.operand();
        RestrictorExpression restrictor = (RestrictorExpression) embed.operand();
        assertEquals("T", image(((StarExpression) restrictor.operand()).operand()));

        // R's parentheses leave the SelectiveExpression as the definition's direct expression.
        assertTrue(expression(root, 3) instanceof SelectiveExpression);
        TagExpression tag = (TagExpression) expression(root, 4);
        assertEquals("u", tag.tag().getImage());
        assertEquals("T", image(tag.operand()));
        // Seven literals: "s", "m", "a", "b", "r", "a" and the escaped quote; the repeated "a"
        // counts twice.
        assertEquals(7, root.stringExpressions().size());
    }
}
