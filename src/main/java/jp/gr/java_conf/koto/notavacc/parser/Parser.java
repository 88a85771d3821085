/*
 * Reads the whole file into memory, lets Original tokenize and parse it, and wraps the result in a
 * Root that indexes definitions by name. parse then checks every name used in a body against that
 * index. It reports each bad use as a non-fatal error, so all of them are listed in one run, and
 * Main checks the logger's error state before generating.
 */
package jp.gr.java_conf.koto.notavacc.parser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.gr.java_conf.koto.notavacc.Environment;
import jp.gr.java_conf.koto.notavacc.Main;
import jp.gr.java_conf.koto.notavacc.Module;
import jp.gr.java_conf.koto.notavacc.parser.Original.AliasDefinition;
import jp.gr.java_conf.koto.notavacc.parser.Original.Definition;
import jp.gr.java_conf.koto.notavacc.parser.Original.IdentifierExpression;
import jp.gr.java_conf.koto.notavacc.parser.Original.Token;
import jp.gr.java_conf.koto.notavacc.parser.Original.TypeDefinition;

/**
 * Reads the grammar file of the environment and resolves the names it uses.
 */
public final class Parser extends Module {

    public Parser(Environment environment) {
        super(environment);
    }

    /**
     * Reads and resolves the grammar. A name that names no definition, or names an abstract type,
     * is reported as an error.
     * 
     * @return the grammar
     */
    public Root parse() {
        File file = environment.processingFile;
        // The file is read in 4096-character chunks with the platform's default charset, and the
        // reader is closed even when reading fails.
        StringBuffer text = new StringBuffer();
        try {
            Reader reader = new FileReader(file);
            try {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) >= 0;) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            logger.fatal(file, "The file cannot be read.");
        }
        Root root = new Root(new Original(logger, Main.getFileName(file),
                text.toString()));

        // Each occurrence is checked on its own, so a name used three times without a definition
        // is reported three times.
        for (Iterator expIt = root.original.identifierExpressions
                .iterator();
             expIt.hasNext();) {
            Token name = ((IdentifierExpression) expIt.next()).name();
            Definition def = root.getDefinition(name);
            if (def == null) {
                logger.error("{0} is not defined.", name);
            } else if (def instanceof TypeDefinition
                       && ((TypeDefinition) def).abstractKeyword() != null) {
                // Only an abstract type is refused; a name of a token reservation or an alias
                // resolves without an error.
                logger.error("{0} is an abstract type and cannot be used here.",
                        name);
            }
        }
        return root;
    }

    /**
     * A grammar with its definitions looked up by name.
     */
    public static final class Root {

        private final Original original;

        /**
         * Keyed by identifier image in file order; a later definition with the same name replaces
         * the earlier one here, while both stay in the type or alias list.
         */
        private final Map nameToDefinition = new LinkedHashMap();

        private final List typeDefinitions = new ArrayList();

        private final List aliasDefinitions = new ArrayList();

        private Root(Original original) {
            this.original = original;
            // Token reservations go only into the name map, not into either list.
            for (Iterator defIt = original.definitions.iterator();
                 defIt.hasNext();) {
                Definition def = (Definition) defIt.next();
                nameToDefinition.put(getCanonicalName(def), def);
                if (def instanceof TypeDefinition) {
                    typeDefinitions.add(def);
                } else if (def instanceof AliasDefinition) {
                    aliasDefinitions.add(def);
                }
            }
        }

        /**
         * @return the type definitions in file order
         */
        public List typeDefinitions() {
            return typeDefinitions;
        }

        /**
         * @return the alias definitions in file order
         */
        public List aliasDefinitions() {
            return aliasDefinitions;
        }

        /**
         * @return the definition that the name names, or null
         */
        public Definition getDefinition(Token name) {
            // Lookup goes by image alone, so any token with the same text finds the definition.
            return (Definition) nameToDefinition.get(name.getImage());
        }

        public String getCanonicalName(Definition definition) {
            return definition.identifier().getImage();
        }

        /**
         * @return true when the alias's body holds a "$label" label
         */
        public boolean hasExplicitParameterLabel(AliasDefinition definition) {
            // Membership is by identity, so only the AliasDefinition instances made by this Root's
            // Original can match.
            return original.parameterLabelAliases.contains(definition);
        }

        /**
         * @return every string literal of the grammar, in file order
         */
        public List stringExpressions() {
            return original.stringExpressions;
        }
    }
}
