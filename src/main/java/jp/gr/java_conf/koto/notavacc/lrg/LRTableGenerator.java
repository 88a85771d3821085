/*
 * Turns a grammar whose rule bodies are regular expressions over labeled symbols into an LALR(1)
 * parse table. generate runs the stages in a fixed order: link builds a nondeterministic state
 * graph for every non-abstract type definition and every alias, DeterministicConverter and
 * buildMinimalForm make each graph deterministic and minimal, and buildCFG splits states that
 * several links enter into anonymous nonterminals. LRStateBuilder then builds LR states from
 * augmented start states of the parsable types, LookaheadDeliverer spreads lookaheads over their
 * items, and ReductionGenerator attaches reductions and reports conflicts. The stages share a map
 * from each nonterminal to its initial DeterministicState and sets of all reachable states, and
 * each stage needs the previous one to have finished. The fields root and dfa are set at the start
 * of generate and read by the link overloads.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.gr.java_conf.koto.notavacc.Environment;
import jp.gr.java_conf.koto.notavacc.Logger;
import jp.gr.java_conf.koto.notavacc.Module;
import jp.gr.java_conf.koto.notavacc.dfa.DeterministicFiniteAutomaton;
import jp.gr.java_conf.koto.notavacc.parser.Original.AliasDefinition;
import jp.gr.java_conf.koto.notavacc.parser.Original.Definition;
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
import jp.gr.java_conf.koto.notavacc.util.MultiMap;
import jp.gr.java_conf.koto.notavacc.util.TreeStack;
import jp.gr.java_conf.koto.notavacc.util.TreeStackSet;

/**
 * <p>
 * 名前付きCFG仕様からLR構文解析テーブルを生成します。
 */
public final class LRTableGenerator extends Module {

    /**
     * Grammar being processed; each generate call sets it, and the link overloads read it to
     * resolve identifiers and canonical names, so they work only after generate has assigned it.
     */
    private Root root;

    /**
     * Lexer automaton of the current generate call; link reads it only to map a string expression
     * to its Terminal.
     */
    private DeterministicFiniteAutomaton dfa;

    /**
     * ラベル継承のためのラベル名
     */
    private static final Set LABEL_INHERITOR = Collections
            .singleton("$label");

    /**
     *
     * 構文解析テーブル生成ツールを生成します。
     * 
     * @param environment
     *            環境パラメータ
     */
    public LRTableGenerator(Environment environment) {
        // The logger and environment used throughout this class are not declared here and come
        // from the superclass.
        super(environment);
    }

    /**
     * ソース情報からLRテーブルを生成します。
     * 
     * @param root
     *            構文定義
     * @param dfa
     *            字句解析の決定性有限オートマトン
     * @return LRテーブル; null when an error was reported
     */
    public LRTable generate(Root root, DeterministicFiniteAutomaton dfa) {
        // Kept in fields so the recursive link overloads can reach them without passing them down;
        // a later call overwrites them.
        this.root = root;
        this.dfa = dfa;

        logger.verbose(environment.processingFile,
                "generating extended CFG.");

        // Insertion-ordered, so later stages and reports visit nonterminals in definition order.
        // One final state is shared by every definition's graph; a deterministic state is final
        // exactly when its epsilon closure contains it.
        Map symbolToInitialState = new LinkedHashMap();
        NondeterministicState finalState = new NondeterministicState();

        for (Iterator typeDefIt = root.typeDefinitions()
                .iterator();
             typeDefIt.hasNext();) {
            TypeDefinition def = (TypeDefinition) typeDefIt.next();
            // Abstract types get no states and so no entry in the map.
            if (def.abstractKeyword() != null) {
                continue;
            }
            // The parsable loop below looks up this map with a separately built TypeNonterminal of
            // the same name, so the entry is found only through value equality of the symbol.
            Symbol symbol = new TypeNonterminal(root
                    .getCanonicalName(def));
            NondeterministicState initialState = new NondeterministicState();
            link(initialState, def.expression(), finalState);

            // A fresh converter per definition keeps its substate-set cache from mixing states of
            // different definitions.
            DeterministicConverter converter = new DeterministicConverter();
            DeterministicState s = converter.createDeterministicState(
                    Collections.singleton(initialState), finalState);
            // Each definition is minimized on its own here; the global passes start from these
            // minimal graphs.
            s = buildMinimalForm(s);

            symbolToInitialState.put(symbol, s);
        }
        for (Iterator aliasIt = root.aliasDefinitions()
                .iterator();
             aliasIt.hasNext();) {
            AliasDefinition def = (AliasDefinition) aliasIt.next();

            // An alias with an explicit parameter label keeps $label as an argument that only
            // $label sites in its body pick up; otherwise $label is pushed onto the labels so
            // every link in the body carries it. Example: without the explicit label, a body of a
            // followed by b gives links printed as $label:a and $label:b.
            TreeStackSet argumentLabels = TreeStackSet.EMPTY_SET;
            TreeStackSet labels = TreeStackSet.EMPTY_SET;
            if (root.hasExplicitParameterLabel(def)) {
                argumentLabels = TreeStackSet.push(
                        argumentLabels, "$label");
            } else {
                labels = TreeStackSet.push(labels, "$label");
            }

            Symbol symbol = new AliasNonterminal(root
                    .getCanonicalName(def));
            NondeterministicState initialState = new NondeterministicState();
            // embed starts false, so alias references in the body become AliasNonterminal links
            // unless an embed expression turns inlining on.
            link(false, TreeStackSet.EMPTY_SET, argumentLabels,
                    labels, initialState, def.expression(),
                    finalState);

            DeterministicConverter converter = new DeterministicConverter();
            DeterministicState s = converter.createDeterministicState(
                    Collections.singleton(initialState), finalState);
            s = buildMinimalForm(s);

            symbolToInitialState.put(symbol, s);
        }
        // A symbol whose links differ in labels is left without a link, which the later steps
        // cannot follow, so generation stops once the errors are reported.
        if (logger.hasError()) {
            return null;
        }

        // Every state reachable from some initial state, in discovery order; here it feeds the
        // count and buildCFG.
        Set allStates = allStates(symbolToInitialState);
        logger.verbose(environment.processingFile,
                "generated.  {0} states.", Integer.toString(allStates
                        .size()));

        logger.verbose(environment.processingFile, "generating CFG.");
        symbolToInitialState = buildCFG(symbolToInitialState, allStates);
        // buildCFG adds states and can leave a split state unreachable when its anonymous
        // nonterminal goes unused, so the set is rebuilt from the new initial states.
        allStates = allStates(symbolToInitialState);
        logger.verbose(environment.processingFile,
                "generated.  {0} states.", Integer.toString(allStates
                        .size()));
        reportStates(symbolToInitialState, allStates);

        logger.verbose(environment.processingFile,
                "generating LR states.");
        // Shared end of every augmented start rule; it is added to allStates so the sets
        // LookaheadDeliverer builds cover it too.
        DeterministicState extendedFinalState = new DeterministicState();
        allStates.add(extendedFinalState);
        Map symbolToInitialLRState = new LinkedHashMap();
        LRStateBuilder builder = new LRStateBuilder(
                symbolToInitialState);
        // Parsable types are gathered in declaration order; each gets its own augmented start and
        // initial LR state.
        Set definitions = new LinkedHashSet();
        for (Iterator typeDefIt = root.typeDefinitions()
                .iterator();
             typeDefIt.hasNext();) {
            TypeDefinition def = (TypeDefinition) typeDefIt.next();
            if (def.parsableKeyword() != null) {
                definitions.add(def);
            }
        }
        for (Iterator parsableIt = definitions.iterator();
             parsableIt.hasNext();) {
            TypeDefinition def = (TypeDefinition) parsableIt.next();

            TypeNonterminal symbol = new TypeNonterminal(root
                    .getCanonicalName(def));
            DeterministicState initialState = (DeterministicState) symbolToInitialState
                    .get(symbol);

            // Builds the augmented rule start --symbol--> medium --EOF--> extended final, with
            // empty label sets on both links. None of these extended states is final, so no
            // reduction comes from them. The EOF link also seeds the lookaheads: the closure item
            // for the symbol in the start LR state receives first(medium), which holds EOF.
            DeterministicState extendedInitialState = new DeterministicState();

            DeterministicState extendedMediumState = new DeterministicState();
            extendedInitialState.symbolToLink.put(symbol, new Link(
                    Collections.EMPTY_SET, symbol, def.identifier()));
            extendedInitialState.symbolToState.put(symbol,
                    extendedMediumState);
            allStates.add(extendedInitialState);
            allStates.add(extendedMediumState);

            extendedMediumState.symbolToLink.put(Terminal.EOF, new Link(
                    Collections.EMPTY_SET, Terminal.EOF,
                    def.identifier()));
            extendedMediumState.symbolToState.put(Terminal.EOF,
                    extendedFinalState);

            // Each parsable symbol has its own extended initial state and so its own initial LR
            // state; states reached afterwards are shared through the builder's kernel cache.
            LRState state = builder.createLRState(Collections
                    .singleton(extendedInitialState));
            symbolToInitialLRState.put(symbol, state);
        }
        // The builder caches by kernel-core set, so this returns the same object an EOF shift
        // reaches whenever that shift's kernel is just the extended final state.
        LRState finalLRState = builder.createLRState(Collections
                .singleton(extendedFinalState));
        // Collected only after all initial LR states exist, since createLRState builds every
        // reachable successor recursively.
        Set allLRStates = allLRStates(symbolToInitialLRState);
        logger.verbose(environment.processingFile,
                "generated.  {0} states.", Integer
                        .toString(allLRStates.size()));

        logger.verbose(environment.processingFile,
                "delivering look-a-head.");
        // The constructor computes empty-acceptance and first sets over allStates, which by now
        // includes the extended states.
        LookaheadDeliverer deliverer = new LookaheadDeliverer(
                symbolToInitialState, allStates);
        // Fills item lookaheads in place; the reductions generated next read them, so this step
        // must come first.
        deliverer.deliverLookahead(symbolToInitialLRState);
        logger.verbose(environment.processingFile, "delivered.");

        logger.verbose(environment.processingFile,
                "generating reductions.");
        ReductionGenerator generator = new ReductionGenerator(
                symbolToInitialState, allStates);
        // Adds reductions to the LR states in place and returns the same map it was given.
        symbolToInitialLRState = generator.generateReductions(
                symbolToInitialLRState, allLRStates);
        logger.verbose(environment.processingFile, "generated.");

        reportLRStates(symbolToInitialLRState, allLRStates);

        logger.verbose(environment.processingFile,
                "generating LR table.");
        LRTable result = buildLRTable(symbolToInitialLRState, finalLRState);
        logger.verbose(environment.processingFile, "generated.");

        return result;
    }

    /**
     * Type definitions start with no embedding, no opened aliases and no labels.
     */
    private void link(NondeterministicState initialState,
            Expression expression, NondeterministicState finalState) {
        link(false, TreeStackSet.EMPTY_SET, TreeStackSet.EMPTY_SET,
                TreeStackSet.EMPTY_SET, initialState, expression,
                finalState);
    }

    /**
     * @param initialState
     *            構文構造の始点状態
     * @param expression
     *            未展開の構文構造
     * @param finalState
     *            構文構造の終点状態
     */
    private void link(boolean embed, TreeStackSet openedAlias,
            TreeStackSet argumentLabels, TreeStackSet labels,
            NondeterministicState initialState, Expression expression,
            NondeterministicState finalState) {
        // Each alternative is linked between the same two states, so the graph branches and
        // rejoins.
        if (expression instanceof SelectiveExpression) {
            SelectiveExpression exp = (SelectiveExpression) expression;
            for (Iterator operandIt = exp.operands().iterator();
                 operandIt.hasNext();) {
                Expression operand = (Expression) operandIt.next();
                link(embed, openedAlias, argumentLabels, labels,
                        initialState, operand, finalState);
            }
        } else if (expression instanceof SequentialExpression) {
            NondeterministicState tmp;
            SequentialExpression exp = (SequentialExpression) expression;
            // An empty sequence matches nothing, so the two states are joined by an epsilon move.
            if (exp.operands().isEmpty()) {
                initialState.epsilonLink(finalState);
            } else {
                // Chains the operands through fresh intermediate states: for a b c the links are
                // initial -a-> t1 -b-> t2 -c-> final. The last operand targets finalState
                // directly, and initialState is reassigned to walk along the chain.
                for (Iterator operandIt = exp.operands().iterator();
                     operandIt.hasNext();) {
                    Expression operand = (Expression) operandIt
                            .next();
                    if (operandIt.hasNext()) {
                        tmp = new NondeterministicState();
                    } else {
                        tmp = finalState;
                    }
                    link(embed, openedAlias, argumentLabels, labels,
                            initialState, operand, tmp);
                    initialState = tmp;
                }
            }
        } else if (expression instanceof StarExpression) {
            // A fresh loop state keeps the repetition off initialState and finalState, which other
            // alternatives may share; looping on initialState itself would let repetitions precede
            // those alternatives too. The operand runs from the loop state back to itself, and
            // epsilon moves enter and leave it, so zero repetitions are allowed.
            StarExpression exp = (StarExpression) expression;
            NondeterministicState tmp = new NondeterministicState();
            initialState.epsilonLink(tmp);
            link(embed, openedAlias, argumentLabels, labels, tmp,
                    exp.operand(), tmp);
            tmp.epsilonLink(finalState);
        } else if (expression instanceof RestrictorExpression) {
            // Only the operand is linked; the restrictor adds nothing to the graph.
            RestrictorExpression exp = (RestrictorExpression) expression;
            link(embed, openedAlias, argumentLabels, labels,
                    initialState, exp.operand(), finalState);
        } else if (expression instanceof LabeledExpression) {
            // $label is replaced by the labels passed in as arguments, which may be empty; any
            // other name is added. The new set is held in this local and passed to the operand
            // only, so sibling expressions keep their own labels.
            LabeledExpression exp = (LabeledExpression) expression;
            if (exp.label().getImage().equals("$label")) {
                labels = TreeStackSet.pushAll(labels, argumentLabels);
            } else {
                labels = TreeStackSet.push(labels, exp.label()
                        .getImage());
            }
            link(embed, openedAlias, argumentLabels, labels,
                    initialState, exp.operand(), finalState);
        } else if (expression instanceof EmbedExpression) {
            // Only the flag changes; it takes effect when an identifier inside the operand names
            // an alias.
            EmbedExpression exp = (EmbedExpression) expression;
            link(true, openedAlias, argumentLabels, labels,
                    initialState, exp.operand(), finalState);
        } else if (expression instanceof TagExpression) {
            // The operand's link enters a fresh state carrying the tag, and an epsilon move leads
            // on to finalState, so the tag marks the position just after the tagged symbol. embed
            // is reset, so a tagged alias is linked as a nonterminal rather than inlined. The cast
            // picks the identifier overload directly for any operand that is not a string.
            TagExpression exp = (TagExpression) expression;
            NondeterministicState tmp = new NondeterministicState();
            tmp.tag = exp.tag();
            Expression operand = exp.operand();
            if (operand instanceof StringExpression) {
                link(false, openedAlias, argumentLabels, labels,
                        initialState, operand, tmp);
            } else {
                link(false, openedAlias, argumentLabels, labels,
                        initialState, (IdentifierExpression) operand,
                        tmp);
            }
            tmp.epsilonLink(finalState);
        } else if (expression instanceof StringExpression) {
            // The link carries the labels in force here and the string's token as hint for
            // messages.
            StringExpression exp = (StringExpression) expression;
            Terminal terminal = dfa.getTerminal(exp);
            Link link = new Link(labels, terminal, exp.string()
                    .token());
            initialState.link(link, finalState);
        } else {
            // Any other expression is treated as an identifier. Because exp has static type
            // IdentifierExpression, this call goes to the identifier overload below, not back into
            // this method.
            IdentifierExpression exp = (IdentifierExpression) expression;
            link(embed, openedAlias, argumentLabels, labels,
                    initialState, exp, finalState);
        }
    }

    private void link(boolean embed, TreeStackSet openedAlias,
            TreeStackSet argumentLabels, TreeStackSet labels,
            NondeterministicState initialState,
            IdentifierExpression exp, NondeterministicState finalState) {
        // Type definitions are linked as a TypeNonterminal, aliases are inlined or linked as an
        // AliasNonterminal, and any other definition is cast to a TokenReservation and linked as a
        // NamedTerminal.
        Definition def = root.getDefinition(exp.name());
        if (def instanceof TypeDefinition) {
            TypeDefinition d = (TypeDefinition) def;
            Link link = new Link(labels, new TypeNonterminal(root
                    .getCanonicalName(d)), d.identifier());
            initialState.link(link, finalState);
        } else if (def instanceof AliasDefinition) {
            AliasDefinition d = (AliasDefinition) def;
            // Inlining happens only under embed and only for an alias not already being expanded
            // on this path, so a self-referring alias is expanded once and its inner reference
            // becomes a nonterminal link.
            if (embed && !openedAlias.contains(d)) {
                openedAlias = TreeStackSet.push(openedAlias, d);
                // With an explicit parameter label, the caller's labels become arguments used only
                // at $label sites and the body starts unlabeled; otherwise the caller's labels
                // apply to the whole body. Example: caller labels {x}; with the explicit label a
                // plain link in the body gets {} and a link under $label gets {x}.
                if (root.hasExplicitParameterLabel(d)) {
                    argumentLabels = labels;
                    labels = TreeStackSet.EMPTY_SET;
                } else {
                    argumentLabels = TreeStackSet.EMPTY_SET;
                }
                // embed is reset, so aliases referenced inside the inlined body are inlined again
                // only under their own embed expression.
                link(false, openedAlias, argumentLabels, labels,
                        initialState, d.expression(), finalState);
            } else {
                Link link = new Link(labels, new AliasNonterminal(
                        root.getCanonicalName(d)), d.identifier());
                initialState.link(link, finalState);
            }
        } else {
            TokenReservation d = (TokenReservation) def;
            Link link = new Link(labels, new NamedTerminal(root
                    .getCanonicalName(d)), d.identifier());
            initialState.link(link, finalState);
        }
    }

    /**
     * Depth-first walk over symbolToState from every initial state; the insertion-ordered set
     * records discovery order.
     */
    private Set allStates(Map symbolToInitialState) {
        Set result = new LinkedHashSet();
        allStates(result, symbolToInitialState.values());
        return result;
    }

    private void allStates(Set result, Collection states) {
        for (Iterator stateIt = states.iterator(); stateIt.hasNext();) {
            DeterministicState state = (DeterministicState) stateIt
                    .next();
            // add returns false for a state already seen, which stops the walk on cycles.
            if (result.add(state)) {
                allStates(result, state.symbolToState.values());
            }
        }
    }

    private void reportStates(Map symbolToInitialState, Set allStates) {
        // All output here is at the most detailed level, so the walk is skipped below it.
        if (logger.verboseLevel() < Logger.LEVEL_VERBOSEST) {
            return;
        }

        logger.verbosest(environment.processingFile,
                "----States Report----");
        for (Iterator it = symbolToInitialState.entrySet().iterator();
             it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Symbol symbol = (Symbol) entry.getKey();
            DeterministicState state = (DeterministicState) entry
                    .getValue();
            logger.verbosest("{0} => x{1}", symbol, state);
        }
        for (Iterator it = allStates.iterator(); it.hasNext();) {
            DeterministicState state = (DeterministicState) it.next();
            logger.verbosest("-- {0} --", state);
            if (state.isFinal) {
                logger.verbosest("    FINAL STATE");
            }
            for (Iterator linkIt = state.symbolToState.entrySet()
                    .iterator();
                 linkIt.hasNext();) {
                Map.Entry entry = (Map.Entry) linkIt.next();
                Symbol symbol = (Symbol) entry.getKey();
                DeterministicState s = (DeterministicState) entry
                        .getValue();
                Link link = (Link) state.symbolToLink.get(symbol);
                logger.verbosest("        {0} ==> x{1}", link, s);
            }
        }
    }

    private DeterministicState buildMinimalForm(
            DeterministicState initialState) {
        // Wraps one state as a one-entry map with a null key so the general minimizer can be
        // reused; both the singleton map and the result LinkedHashMap accept a null key.
        Map symbolToInitialState = Collections.singletonMap(null, initialState);
        Set allStates = allStates(symbolToInitialState);
        symbolToInitialState = buildMinimalForm(symbolToInitialState,
                allStates);
        return (DeterministicState) symbolToInitialState.get(null);
    }

    /**
     *
     * 冗長な状態を統合し、最小形の状態遷移表を生成します。
     * 
     * @param symbolToInitialState
     *            各非終端記号に対応する初期状態
     * @return 各非終端記号に対応する初期状態
     */
    private Map buildMinimalForm(Map symbolToInitialState, Set allStates) {
        // Partition refinement. Each initial state starts in a group of its own, so it is never
        // merged with another state; every other state starts grouped by tag name and finality.
        // Groups are then split by their set of outgoing (symbol, labels, target group) triples
        // until none splits. Link hints are not compared, so states whose links differ only in
        // hint can merge, and the merged state keeps its first member's links.
        Set initialStates = new HashSet(symbolToInitialState.values());
        List groups = new ArrayList(allStates.size());
        Map stateToGroupID = new HashMap();
        Map tagAndFinalToGroupID = new LinkedHashMap();
        for (Iterator stateIt = allStates.iterator();
             stateIt.hasNext();) {
            DeterministicState state = (DeterministicState) stateIt
                    .next();
            Integer groupID;
            // Tags compare by image, so two tokens with the same text count as one tag.
            String tag = state.tag == null ? null : state.tag.getImage();
            Object key = Arrays.asList(new Object[] { tag,
                    new Boolean(state.isFinal) });
            if (initialStates.contains(state)) {
                groupID = new Integer(groups.size());
                groups.add(new LinkedList());
            } else {
                groupID = (Integer) tagAndFinalToGroupID.get(key);
                if (groupID == null) {
                    groupID = new Integer(groups.size());
                    groups.add(new LinkedList());
                    tagAndFinalToGroupID.put(key, groupID);
                }
            }
            List states = (List) groups.get(groupID.intValue());
            states.add(state);
            stateToGroupID.put(state, groupID);
        }
        // Groups are visited round robin. lastModifiedIndex is the last group that split; reaching
        // it again without a split means every group has been checked since the last change, so
        // the loop ends. A first pass with no split at all ends at the wrap-around.
        int lastModifiedIndex = -1;
        for (int index = 0;; index++) {
            if (index >= groups.size()) {
                if (lastModifiedIndex == -1) {
                    break;
                }
                // index equals groups.size() here, so this restarts at zero; groups appended by
                // splits are visited before the wrap.
                index -= groups.size();
            }
            List group = (List) groups.get(index);
            assert !group.isEmpty();
            if (group.size() > 1) {
                Map keyToStateList = new LinkedHashMap();
                for (Iterator groupIt = group.iterator();
                     groupIt.hasNext();) {
                    DeterministicState state = (DeterministicState) groupIt
                            .next();
                    // A HashSet makes the signature independent of link order. Example: two states
                    // with a -> group 3 and b -> group 5, listed in either order, get equal keys
                    // and stay together.
                    Set key = new HashSet();
                    for (Iterator linkIt = state.symbolToLink
                            .entrySet().iterator();
                         linkIt.hasNext();) {
                        Map.Entry entry = (Map.Entry) linkIt.next();
                        Symbol symbol = (Symbol) entry.getKey();
                        Link link = (Link) entry.getValue();
                        DeterministicState nextState = (DeterministicState) state.symbolToState
                                .get(symbol);
                        key.add(Arrays.asList(new Object[] { symbol,
                                link.labels,
                                stateToGroupID.get(nextState) }));
                    }
                    List list = (List) keyToStateList.get(key);
                    if (list == null) {
                        list = new LinkedList();
                        keyToStateList.put(key, list);
                    }
                    list.add(state);
                }
                // No split: if this is the group split last, a full round has passed unchanged.
                if (keyToStateList.size() <= 1) {
                    if (index != lastModifiedIndex) {
                        continue;
                    } else {
                        break;
                    }
                }
                // Every part except the last gets a new group ID at the end of the list; the last
                // part takes over this index, so its states keep their IDs. The IDs change at
                // once, so later signatures in this round already see the split.
                lastModifiedIndex = index;

                for (Iterator groupIt = keyToStateList.values()
                        .iterator();
                     groupIt.hasNext();) {
                    List states = (List) groupIt.next();
                    if (groupIt.hasNext()) {
                        Integer newID = new Integer(groups.size());
                        groups.add(states);
                        for (Iterator memberIt = states.iterator();
                             memberIt.hasNext();) {
                            DeterministicState state = (DeterministicState) memberIt
                                    .next();
                            stateToGroupID.put(state, newID);
                        }
                    } else {
                        groups.set(index, states);
                    }
                }
            } else {
                if (index != lastModifiedIndex) {
                    continue;
                } else {
                    break;
                }
            }
        }
        // All merged states are created before any is wired, so transitions can point to any
        // group, including later ones and the group itself. Members of a group have equal
        // signatures, so the first member stands for all of them.
        DeterministicState[] result = new DeterministicState[groups
                .size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = new DeterministicState();
        }
        for (int i = 0; i < result.length; ++i) {
            List group = (List) groups.get(i);
            DeterministicState merged = result[i];
            DeterministicState old = (DeterministicState) group.get(0);
            merged.tag = old.tag;
            merged.isFinal = old.isFinal;
            // The link map is shared with the old state by reference, not copied.
            merged.symbolToLink = old.symbolToLink;
            for (Iterator stateToIt = old.symbolToState.entrySet()
                    .iterator();
                 stateToIt.hasNext();) {
                Map.Entry entry = (Map.Entry) stateToIt.next();
                Symbol symbol = (Symbol) entry.getKey();
                DeterministicState nextState = (DeterministicState) entry
                        .getValue();
                Integer nextGroupID = (Integer) stateToGroupID
                        .get(nextState);
                DeterministicState mergedNext = result[nextGroupID
                        .intValue()];

                merged.symbolToState.put(symbol, mergedNext);
            }
        }

        // Maps each symbol to the merged state of its initial state's group.
        Map resultMap = new LinkedHashMap();
        for (Iterator initialIt = symbolToInitialState.entrySet()
                .iterator();
             initialIt.hasNext();) {
            Map.Entry entry = (Map.Entry) initialIt.next();
            Symbol symbol = (Symbol) entry.getKey();
            DeterministicState state = (DeterministicState) entry
                    .getValue();

            Integer groupID = (Integer) stateToGroupID.get(state);
            resultMap.put(symbol, result[groupID.intValue()]);
        }
        return resultMap;
    }

    /**
     * Reverse edges: for each target state, a MultiMap from predecessor to the links entering it.
     * A state with no incoming link gets no entry.
     */
    private Map stateToMapPreviousStateToLinks(Set allStates) {
        Map result = new LinkedHashMap();
        for (Iterator stateIt = allStates.iterator();
             stateIt.hasNext();) {
            DeterministicState state = (DeterministicState) stateIt
                    .next();
            for (Iterator linkIt = state.symbolToLink.values()
                    .iterator();
                 linkIt.hasNext();) {
                Link link = (Link) linkIt.next();
                DeterministicState nextState = (DeterministicState) state.symbolToState
                        .get(link.symbol);
                MultiMap map = (MultiMap) result.get(nextState);
                if (map == null) {
                    map = new MultiMap();
                    result.put(nextState, map);
                }
                map.add(state, link);
            }
        }
        return result;
    }

    /**
     * Splits every state entered by more than one link, counting each predecessor-and-link pair.
     * Each incoming link gets a fresh state copying the old one's tag and finality; if the old
     * state has outgoing transitions, the fresh state gets one link over a new anonymous
     * nonterminal to a new final state, and the old state becomes that nonterminal's initial
     * state. Afterwards each state of this graph has at most one incoming link, which getReduction
     * needs to walk back to a unique initial state.
     */
    private Map buildCFG(Map symbolToInitialState, Set allStates) {
        Map result = new LinkedHashMap(symbolToInitialState);
        Map stateToMapPreviousStateToLinks = stateToMapPreviousStateToLinks(allStates);
        for (Iterator mapIt = stateToMapPreviousStateToLinks.entrySet()
                .iterator();
             mapIt.hasNext();) {
            Map.Entry entry = (Map.Entry) mapIt.next();
            DeterministicState state = (DeterministicState) entry
                    .getKey();
            MultiMap map = (MultiMap) entry.getValue();
            int count = 0;
            for (Iterator countIt = map.entrySet().iterator();
                 countIt.hasNext();) {
                Map.Entry entry2 = (Map.Entry) countIt.next();
                Set links = (Set) entry2.getValue();
                count += links.size();
            }
            // A state with a single incoming link already has a unique path back, so it is left as
            // is.
            if (count <= 1) {
                continue;
            }
            // Example: S entered by A -x-> S and B -y-> S becomes A -x-> N1 -anon-> F1 and B -y->
            // N2 -anon-> F2, and anon starts at S. used stays false when S has no outgoing
            // transitions; then the fresh states are simply copies of S's tag and finality and the
            // symbol is not registered.
            AnonymousNonterminal anony = new AnonymousNonterminal();
            boolean used = false;
            for (Iterator prevIt = map.entrySet().iterator();
                 prevIt.hasNext();) {
                Map.Entry entry2 = (Map.Entry) prevIt.next();
                DeterministicState prevState = (DeterministicState) entry2
                        .getKey();
                Set links = (Set) entry2.getValue();
                for (Iterator linkIt = links.iterator();
                     linkIt.hasNext();) {
                    Link link = (Link) linkIt.next();
                    DeterministicState newState = new DeterministicState();
                    // put replaces the predecessor's transition on this symbol, redirecting it
                    // from the old state to the fresh one.
                    prevState.symbolToState.put(link.symbol,
                            newState);
                    newState.tag = state.tag;
                    if (state.isFinal) {
                        newState.isFinal = true;
                    }
                    if (!state.symbolToState.isEmpty()) {
                        DeterministicState finalState = new DeterministicState();
                        // The anonymous link is labeled with the singleton $label set and borrows
                        // the redirected link's hint for messages.
                        newState.symbolToLink.put(anony, new Link(
                                LABEL_INHERITOR, anony, link.hint));
                        newState.symbolToState.put(anony,
                                finalState);
                        finalState.isFinal = true;
                        used = true;
                    }
                }
            }
            // The tag and finality now live on the fresh states; clearing them means reaching S no
            // longer ends a rule by itself, a case the fresh states cover by being final
            // themselves.
            state.tag = null;
            state.isFinal = false;
            if (used) {
                result.put(anony, state);
            }
        }
        return result;
    }

    private Set allLRStates(Map symbolToInitialLRState) {
        Set result = new LinkedHashSet();
        allLRStates(result, symbolToInitialLRState.values());
        return result;
    }

    /**
     * Same walk as allStates, over the LR successor maps.
     */
    private void allLRStates(Set result, Collection states) {
        for (Iterator stateIt = states.iterator(); stateIt.hasNext();) {
            LRState state = (LRState) stateIt.next();
            if (result.add(state)) {
                allLRStates(result, state.symbolToNextState.values());
            }
        }
    }

    private void reportLRStates(Map symbolToInitialLRState, Set allLRStates) {
        if (logger.verboseLevel() < Logger.LEVEL_VERBOSEST) {
            return;
        }

        logger.verbosest(environment.processingFile,
                "----LRStates Report----");
        for (Iterator it = symbolToInitialLRState.entrySet()
                .iterator();
             it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Symbol symbol = (Symbol) entry.getKey();
            LRState state = (LRState) entry.getValue();
            logger.verbosest("{0} => x{1}", symbol, state);
        }
        for (Iterator it = allLRStates.iterator(); it.hasNext();) {
            LRState state = (LRState) it.next();
            logger.verbosest("-- {0} --", state);
            for (Iterator nextIt = state.symbolToNextState.entrySet()
                    .iterator();
                 nextIt.hasNext();) {
                Map.Entry entry = (Map.Entry) nextIt.next();
                Symbol symbol = (Symbol) entry.getKey();
                LRState s = (LRState) entry.getValue();
                logger.verbosest("        {0} ==> x{1}", symbol, s);
            }
            logger.verbosest("    -- items --");
            // Each item is listed with its core's transitions, so the report shows the grammar
            // positions behind each LR state.
            for (Iterator itemIt = state.items.iterator();
                 itemIt.hasNext();) {
                Item item = (Item) itemIt.next();
                logger.verbosest("        x{0}", item);
                if (item.core.isFinal) {
                    logger.verbosest("            FINAL STATE");
                }
                for (Iterator coreIt = item.core.symbolToState
                        .entrySet().iterator();
                     coreIt.hasNext();) {
                    Map.Entry entry = (Map.Entry) coreIt.next();
                    Symbol symbol = (Symbol) entry.getKey();
                    DeterministicState s = (DeterministicState) entry
                            .getValue();
                    Link link = (Link) item.core.symbolToLink
                            .get(symbol);
                    logger.verbosest(
                            "            {0} ==> x{1}",
                            link, s);
                }
            }
            logger.verbosest("    -- reductions --");
            for (Iterator reductionIt = state.symbolToReductions
                    .entrySet().iterator();
                 reductionIt.hasNext();) {
                Map.Entry entry = (Map.Entry) reductionIt.next();
                Symbol symbol = (Symbol) entry.getKey();
                Set reductions = (Set) entry.getValue();
                logger.verbosest("        {0} ==>", symbol);
                for (Iterator eachIt = reductions.iterator();
                     eachIt.hasNext();) {
                    Reduction reduction = (Reduction) eachIt.next();
                    logger.verbosest(
                            "            {0}", reduction);
                }
            }
        }
    }

    /**
     * 
     * LR状態からLRテーブルを生成します。
     * 
     * @param symbolToInitialLRState
     *            各非終端記号に対応する初期LR状態
     * @return LRテーブル
     */
    private LRTable buildLRTable(Map symbolToInitialLRState,
            LRState finalState) {
        return new GeneratedLRTable(symbolToInitialLRState, finalState);
    }

    /**
     * Result handed back by generate: the initial LR state of each parsable type and the LR state
     * reached after EOF.
     */
    private static class GeneratedLRTable extends LRTable {

        /**
         * 各非終端記号に対応する初期状態
         */
        private final Map symbolToInitialState;

        private final LRTable.LRState finalState;

        public GeneratedLRTable(Map symbolToInitialState,
                LRTable.LRState finalState) {
            // An unmodifiable view, not a copy; generate does not change the map after handing it
            // over.
            this.symbolToInitialState = Collections
                    .unmodifiableMap(symbolToInitialState);
            this.finalState = finalState;
        }

        public Map symbolToInitialState() {
            return symbolToInitialState;
        }

        public LRTable.LRState finalState() {
            return finalState;
        }
    }

    /**
     * Turns final items into reductions and finds LALR(1) conflicts. It relies on buildCFG having
     * left each state with at most one incoming link.
     */
    private class ReductionGenerator {

        private Map initialStateToSymbol;

        private Map stateToMapPreviousStateToLinks;

        public ReductionGenerator(Map symbolToInitialState, Set allStates) {
            // Inverse of symbolToInitialState, used to recognise when a backward walk has reached
            // the start of a rule; the assertion below requires every symbol to have a distinct
            // initial state.
            initialStateToSymbol = new HashMap(symbolToInitialState
                    .size());
            for (Iterator entryIt = symbolToInitialState.entrySet()
                    .iterator();
                 entryIt.hasNext();) {
                Map.Entry entry = (Map.Entry) entryIt.next();
                initialStateToSymbol.put(entry.getValue(), entry
                        .getKey());
            }
            assert initialStateToSymbol.size() == symbolToInitialState
                    .size();
            stateToMapPreviousStateToLinks = stateToMapPreviousStateToLinks(allStates);
        }

        /**
         * For each final item, one reduction is added under each of its lookaheads. A state
         * conflicts when a lookahead is also shiftable or has two or more different reductions;
         * Reduction compares by value, so identical reductions from different items collapse into
         * one. Conflicts are only reported, and the states keep every entry.
         */
        public Map generateReductions(Map symbolToInitialLRState,
                Set allLRStates) {
            Set conflictedStates = new LinkedHashSet();
            for (Iterator stateIt = allLRStates.iterator();
                 stateIt.hasNext();) {
                LRState state = (LRState) stateIt.next();
                boolean conflicted = false;
                // States without a final item cannot reduce, so they cannot conflict.
                if (state.containsFinal) {
                    for (Iterator itemIt = state.items.iterator();
                         itemIt.hasNext();) {
                        Item item = (Item) itemIt.next();
                        if (!item.core.isFinal) {
                            continue;
                        }
                        Reduction reduction = getReduction(item);
                        for (Iterator lookaheadIt = item.lookaheads
                                .iterator();
                             lookaheadIt.hasNext();) {
                            Symbol lookahead = (Symbol) lookaheadIt
                                    .next();
                            state.symbolToReductions.add(lookahead,
                                    reduction);
                        }
                    }
                    Set shiftableSymbol = state.symbolToNextState
                            .keySet();
                    for (Iterator reductionIt = state.symbolToReductions
                            .entrySet().iterator();
                         reductionIt.hasNext();) {
                        Map.Entry entry = (Map.Entry) reductionIt
                                .next();
                        Symbol symbol = (Symbol) entry.getKey();
                        Set reductions = (Set) entry.getValue();
                        if (!shiftableSymbol.contains(symbol)
                            && reductions.size() <= 1) {
                            continue;
                        }
                        conflicted = true;
                        break;
                    }
                }
                if (conflicted) {
                    conflictedStates.add(state);
                }
            }
            if (!conflictedStates.isEmpty()) {
                reportConflicts(conflictedStates, symbolToInitialLRState);
            }
            return symbolToInitialLRState;
        }

        /**
         * Walks backward from the item's core through the single predecessor of each state until
         * it reaches an initial state, whose symbol is the one reduced. Each step prepends that
         * link's labels, so the list follows the rule's order. Example: init -a-> s1 -b-> s2 gives
         * [labels of a, labels of b] for s2; a final initial state gives an empty list.
         */
        private Reduction getReduction(Item item) {
            LinkedList labelsList = new LinkedList();
            DeterministicState state = item.core;
            for (;;) {
                Nonterminal symbol = (Nonterminal) initialStateToSymbol
                        .get(state);
                if (symbol != null) {
                    return new Reduction(symbol, labelsList);
                }
                MultiMap map = (MultiMap) stateToMapPreviousStateToLinks
                        .get(state);
                state = (DeterministicState) map.keySet().iterator()
                        .next();
                Set links = (Set) map.values().iterator().next();
                Link link = (Link) links.iterator().next();
                labelsList.addFirst(link.labels);
                // These assertions check the uniqueness that justifies taking the first entries
                // above.
                assert map.size() == 1;
                assert links.size() == 1;
            }
        }

        /**
         * Breadth-first search from each initial LR state, so each conflicted state is reported
         * along the first, shortest path the search finds. A path is a stack holding the start
         * symbol at the bottom, then states and shifted symbols alternately, with the current
         * state on top. The search stops once every conflicted state has been reported.
         */
        private void reportConflicts(Set conflictedStates,
                Map symbolToInitialLRState) {
            if (logger.verboseLevel() < Logger.LEVEL_VERBOSE) {
                return;
            }

            LinkedList undone = new LinkedList();
            for (Iterator entryIt = symbolToInitialLRState.entrySet()
                    .iterator();
                 entryIt.hasNext();) {
                Map.Entry entry = (Map.Entry) entryIt.next();
                Symbol symbol = (Symbol) entry.getKey();
                LRState state = (LRState) entry.getValue();
                TreeStack stack = TreeStack.EMPTY_STACK;
                stack = TreeStack.push(stack, symbol);
                undone.add(new Object[] { state, stack });
            }
            Set done = new HashSet();
            while (!undone.isEmpty() && !conflictedStates.isEmpty()) {
                Object[] job = (Object[]) undone.removeFirst();
                LRState state = (LRState) job[0];
                TreeStack stack = (TreeStack) job[1];
                // done keeps a state from being expanded twice; later paths to it are dropped.
                if (done.add(state)) {
                    stack = TreeStack.push(stack, state);
                    if (conflictedStates.remove(state)) {
                        reportConflict(stack);
                    }
                    for (Iterator nextIt = state.symbolToNextState
                            .entrySet().iterator();
                         nextIt.hasNext();) {
                        Map.Entry entry = (Map.Entry) nextIt.next();
                        Symbol symbol = (Symbol) entry.getKey();
                        LRState nextState = (LRState) entry
                                .getValue();
                        undone.add(new Object[] {
                                nextState,
                                TreeStack.push(stack, symbol) });
                    }
                }
            }
        }

        /**
         * One situation is reported per conflicting lookahead, using the same test as
         * generateReductions.
         */
        private void reportConflict(TreeStack stack) {
            LRState conflictState = (LRState) stack.top();
            Set shiftableSymbol = conflictState.symbolToNextState
                    .keySet();
            for (Iterator reductionIt = conflictState.symbolToReductions
                    .entrySet().iterator();
                 reductionIt.hasNext();) {
                Map.Entry entry = (Map.Entry) reductionIt.next();
                Symbol symbol = (Symbol) entry.getKey();
                Set reductions = (Set) entry.getValue();
                if (!shiftableSymbol.contains(symbol)
                    && reductions.size() <= 1) {
                    continue;
                }
                reportSituation(stack, symbol);
            }
        }

        /**
         * Rebuilds a sample input leading to the conflict by unwinding the path stack. Each round
         * pops a state and the symbol shifted into it and pushes that symbol onto the input, so
         * later-pushed symbols come earlier in the input. It also tracks a focused item backward;
         * when no item in the earlier state leads to it, that item began a named rule in the state
         * just left, so that rule's nonterminal is reported and the symbol shifted before the rule
         * began is dropped. Anonymous rules are walked through.
         */
        private void reportSituation(TreeStack stack,
                Symbol conflictSymbol) {
            TreeStack input = TreeStack.push(TreeStack.EMPTY_STACK,
                    conflictSymbol);
            Item focused = null;
            Symbol focusedSymbol = conflictSymbol;
            Symbol initialSymbol;
            for (;;) {
                LRState state = (LRState) stack.top();
                stack = TreeStack.pop(stack);
                assert state.kernelItems.size() > 0;
                Item f = null;
                if (focused != null) {
                    int hit = 0;
                    for (Iterator itemIt = state.items.iterator();
                         itemIt.hasNext();) {
                        Item item = (Item) itemIt.next();
                        if (focused.equals(item.symbolToNextItem
                                .get(focusedSymbol))) {
                            hit++;
                            f = item;
                        }
                    }
                    assert hit <= 1;
                    if (f == null) {
                        Symbol symbol = (Symbol) initialStateToSymbol
                                .get(focused.core);
                        if (!(symbol instanceof AnonymousNonterminal)) {
                            initialSymbol = symbol;
                            input = TreeStack.pop(input);
                            break;
                        }
                    }
                }
                // A state with a single kernel item gives a unique focus; with several kernel
                // items the focus is dropped until such a state is reached.
                if (f == null && state.kernelItems.size() == 1) {
                    f = (Item) state.kernelItems.iterator().next();
                }
                focused = f;
                focusedSymbol = (Symbol) stack.top();
                stack = TreeStack.pop(stack);
                // An empty stack means the popped symbol was the start symbol at the bottom.
                // Example: from [E, s0, (, s3] with conflict ), the first round pops s3 and (, the
                // second pops s0 and E, and when an item in s0 leads to the focused one the report
                // names E with input ( ).
                if (stack.isEmpty()) {
                    initialSymbol = focusedSymbol;
                    break;
                }
                input = TreeStack.push(input, focusedSymbol);
            }
            logger.verbose(environment.processingFile,
                    "An LALR(1) conflict for the nonterminal {0} with the input",
                    initialSymbol);
            StringBuffer buffer = new StringBuffer();
            for (Iterator inputIt = input.iterator(); inputIt.hasNext();) {
                Symbol symbol = (Symbol) inputIt.next();
                buffer.append(symbol);
                buffer.append(" ");
            }
            logger.verbose(environment.processingFile,
                    "        {0} ...", buffer);
        }
    }

    /**
     * Computes which states accept the empty input and each state's first terminals, then spreads
     * lookaheads over LR items. The constructor builds the empty-acceptance set before the first
     * sets, since the latter read it.
     */
    private class LookaheadDeliverer {

        private Map symbolToInitialState;

        private Set allStates;

        /**
         * 空文字列許容状態の集合
         */
        private Set emptyAcceptable;

        private MultiMap stateToFirstSet;

        public LookaheadDeliverer(Map symbolToInitialState, Set allStates) {
            this.symbolToInitialState = symbolToInitialState;
            this.allStates = allStates;
            buildEmptyAcceptableSet();
            buildFirstSet();
        }

        /**
         * Least fixed point: a state accepts the empty input if it is final, or if some
         * nonterminal transition has both the symbol's initial state and the target accepting it.
         * A state is settled once decided either way; states still unsettled when a pass changes
         * nothing, such as a rule that only refers to itself first, are never added and so count
         * as not accepting.
         */
        private void buildEmptyAcceptableSet() {
            this.emptyAcceptable = new HashSet();
            Set unfixed = new LinkedHashSet(allStates);
            for (boolean modified = true; !unfixed.isEmpty()
                                          && modified;) {
                modified = false;
                for (Iterator outer = unfixed.iterator();
                     outer.hasNext();) {
                    DeterministicState state = (DeterministicState) outer
                            .next();
                    // -1: 空文字列を許容しない, 0: 未確定, 1: 許容する
                    int check = -1;
                    if (state.isFinal) {
                        check = 1;
                    } else {
                        for (Iterator inner = state.symbolToState
                                .entrySet().iterator();
                             inner.hasNext();) {
                            Map.Entry entry = (Map.Entry) inner
                                    .next();
                            Symbol symbol = (Symbol) entry.getKey();
                            if (!(symbol instanceof Nonterminal)) {
                                continue;
                            }
                            DeterministicState nextState = (DeterministicState) entry
                                    .getValue();
                            DeterministicState s = (DeterministicState) symbolToInitialState
                                    .get(symbol);
                            // An unsettled dependency leaves the state undecided, but a later
                            // transition that already proves acceptance still settles it; with no
                            // nonterminal transitions check stays -1.
                            if (unfixed.contains(nextState)
                                || unfixed.contains(s)) {
                                check = 0;
                            } else if (emptyAcceptable
                                    .contains(nextState)
                                && emptyAcceptable.contains(s)) {
                                check = 1;
                                break;
                            }
                        }
                    }
                    if (check != 0) {
                        outer.remove();
                        modified = true;
                        if (check == 1) {
                            emptyAcceptable.add(state);
                        }
                    }
                }
            }
        }

        public boolean isEmptyAcceptable(DeterministicState state) {
            return emptyAcceptable.contains(state);
        }

        /**
         * Looks up the symbol's initial state; a symbol with no entry gives null, which the
         * HashSet does not contain, so it counts as not accepting.
         */
        public boolean isEmptyAcceptable(Nonterminal symbol) {
            DeterministicState state = (DeterministicState) symbolToInitialState
                    .get(symbol);
            return isEmptyAcceptable(state);
        }

        /**
         * Terminals never accept the empty input; every other symbol is cast to Nonterminal.
         */
        public boolean isEmptyAcceptable(Symbol symbol) {
            return symbol instanceof Terminal ? false
                    : isEmptyAcceptable((Nonterminal) symbol);
        }

        /**
         * First set of a state: the terminals on its transitions, plus the first set of each
         * nonterminal's initial state, plus the target's first set when that nonterminal accepts
         * the empty input. A state is settled once none of the states it reads are unsettled. Sets
         * in a cycle never settle, but the loop ends after a pass that adds and settles nothing,
         * when no set can grow further.
         */
        private void buildFirstSet() {
            stateToFirstSet = new MultiMap();
            for (Iterator stateIt = allStates.iterator();
                 stateIt.hasNext();) {
                DeterministicState state = (DeterministicState) stateIt
                        .next();
                stateToFirstSet.put(state, new LinkedHashSet());
            }

            Set unfixed = new LinkedHashSet(allStates);
            for (boolean modified = true; !unfixed.isEmpty()
                                          && modified;) {
                modified = false;
                for (Iterator outer = unfixed.iterator();
                     outer.hasNext();) {
                    DeterministicState state = (DeterministicState) outer
                            .next();
                    Set first = stateToFirstSet.getValueSet(state);
                    boolean fixed = true;
                    for (Iterator inner = state.symbolToState
                            .entrySet().iterator();
                         inner.hasNext();) {
                        Map.Entry entry = (Map.Entry) inner.next();
                        Symbol symbol = (Symbol) entry.getKey();
                        if (symbol instanceof Terminal) {
                            // |= keeps modified true once any set grows in this pass.
                            modified |= first.add(symbol);
                        } else {
                            DeterministicState s = (DeterministicState) symbolToInitialState
                                    .get(symbol);
                            modified |= first
                                    .addAll(stateToFirstSet
                                            .getValueSet(s));
                            if (unfixed.contains(s)) {
                                fixed = false;
                            }
                            if (isEmptyAcceptable(s)) {
                                s = (DeterministicState) entry
                                        .getValue();
                                modified |= first
                                        .addAll(stateToFirstSet
                                                .getValueSet(s));
                                if (unfixed.contains(s)) {
                                    fixed = false;
                                }
                            }
                        }
                    }
                    // Settling also counts as a change, so another pass runs and lets the states
                    // that read this one settle.
                    if (fixed) {
                        outer.remove();
                        modified = true;
                    }
                }
            }
        }

        /**
         * Holds terminals only; what may follow a final state reaches an item through the
         * lookahead flows in deliverLookahead.
         */
        public Set first(DeterministicState state) {
            return stateToFirstSet.getValueSet(state);
        }

        /**
         * Two phases. The first walks every item reachable from the initial kernel items and
         * records where each item's lookaheads flow: to its successor after a shift, and, when the
         * shifted symbol is a nonterminal whose remainder can be empty, to the closure item for
         * that nonterminal in the same LR state. It also queues a job giving that closure item the
         * first set of the remainder. The second phase runs the jobs, pushing each set along the
         * recorded flows.
         */
        public void deliverLookahead(Map symbolToInitialLRState) {
            LinkedList jobs = new LinkedList();
            MultiMap itemToLookaheadDependencies = new MultiMap();

            LinkedList undone = new LinkedList();
            for (Iterator lrStateIt = symbolToInitialLRState.values()
                    .iterator();
                 lrStateIt.hasNext();) {
                LRState state = (LRState) lrStateIt.next();
                undone.addAll(state.kernelItems);
            }
            Set done = new HashSet();
            while (!undone.isEmpty()) {
                Item item = (Item) undone.removeFirst();
                if (done.add(item)) {
                    for (Iterator nextIt = item.symbolToNextItem
                            .entrySet().iterator();
                         nextIt.hasNext();) {
                        Map.Entry entry = (Map.Entry) nextIt.next();
                        Symbol symbol = (Symbol) entry.getKey();
                        Item nextItem = (Item) entry.getValue();
                        itemToLookaheadDependencies.add(item,
                                nextItem);
                        undone.add(nextItem);
                        if (symbol instanceof Nonterminal) {
                            DeterministicState core = (DeterministicState) symbolToInitialState
                                    .get(symbol);
                            // LRStateBuilder adds a closure item for every nonterminal transition
                            // of an item, so this lookup finds the item that starts the
                            // nonterminal in the same LR state.
                            Item deliveredItem = (Item) item.owner.coreToItem
                                    .get(core);

                            // For the augmented start the remainder is the medium state, so the
                            // start symbol's closure item gets EOF here.
                            jobs.add(new Object[] { deliveredItem,
                                    first(nextItem.core) });
                            undone.add(deliveredItem);
                            // If the rest after the nonterminal can be empty, whatever may follow
                            // this item may also follow the nonterminal.
                            if (isEmptyAcceptable(nextItem.core)) {
                                itemToLookaheadDependencies
                                        .add(item,
                                                deliveredItem);
                            }
                        }
                    }
                }
            }
            for (Iterator jobIt = jobs.iterator();
                 jobIt.hasNext();) {
                Object[] job = (Object[]) jobIt.next();
                Item item = (Item) job[0];
                Set lookaheads = (Set) job[1];
                deliverLookahead(itemToLookaheadDependencies, item,
                        lookaheads);
            }
        }

        /**
         * Returns when the item gains nothing new, which ends the recursion on cyclic flows; the
         * recursion depth grows with the length of a flow chain.
         */
        private void deliverLookahead(MultiMap itemToLookaheadDependencies,
                Item item, Set lookaheads) {
            if (!item.lookaheads.addAll(lookaheads)) {
                return;
            }
            Set dependencies = itemToLookaheadDependencies
                    .getValueSet(item);
            if (dependencies == null) {
                return;
            }
            for (Iterator dependencyIt = dependencies.iterator();
                 dependencyIt.hasNext();) {
                Item dependency = (Item) dependencyIt.next();
                deliverLookahead(itemToLookaheadDependencies,
                        dependency, lookaheads);
            }
        }
    }

    /**
     * Builds the LR automaton, with states of the CFG graph as item cores in place of dotted
     * rules. An LR state is identified by its set of kernel cores and cached by that set.
     */
    private class LRStateBuilder {

        private Map symbolToInitialState;

        public LRStateBuilder(Map symbolToInitialState) {
            this.symbolToInitialState = symbolToInitialState;
        }

        private Map kernelCoresToLRState = new HashMap();

        /**
         * The state is cached before its successors are built, so a transition back to it returns
         * this object and cycles end. Its closure is finished before any recursive call, so every
         * state visible in the cache already has complete items and coreToItem.
         */
        private LRState createLRState(Set kernelCores) {
            LRState result = (LRState) kernelCoresToLRState
                    .get(kernelCores);
            if (result != null) {
                return result;
            }
            result = new LRState();
            kernelCoresToLRState.put(kernelCores, result);
            for (Iterator coreIt = kernelCores.iterator();
                 coreIt.hasNext();) {
                DeterministicState kernelCore = (DeterministicState) coreIt
                        .next();
                result.kernelItems.add(new Item(result, kernelCore,
                        true));
            }

            MultiMap symbolToNextKernelCores = new MultiMap();
            // Kernel items are queued first, so when a closure step reaches a kernel core the
            // kernel item is kept; coreToItem holds one item per core and later duplicates are
            // discarded.
            LinkedList undone = new LinkedList(result.kernelItems);
            while (!undone.isEmpty()) {
                Item item = (Item) undone.removeFirst();
                if (result.coreToItem.containsKey(item.core)) {
                    continue;
                }
                result.coreToItem.put(item.core, item);
                result.items.add(item);
                if (item.core.isFinal) {
                    result.containsFinal = true;
                }
                for (Iterator symbolIt = item.core.symbolToState
                        .entrySet().iterator();
                     symbolIt.hasNext();) {
                    Map.Entry entry = (Map.Entry) symbolIt.next();
                    Symbol symbol = (Symbol) entry.getKey();
                    DeterministicState nextKernelCore = (DeterministicState) entry
                            .getValue();
                    // Cores reached on the same symbol from all items together form the
                    // successor's kernel, for terminals and nonterminals alike.
                    symbolToNextKernelCores.add(symbol,
                            nextKernelCore);
                    if (!(symbol instanceof Nonterminal)) {
                        continue;
                    }
                    // A nonterminal transition adds a closure item for that symbol's initial
                    // state.
                    DeterministicState core = (DeterministicState) symbolToInitialState
                            .get(symbol);
                    undone.add(new Item(result, core, false));
                }
            }
            for (Iterator nextCoresIt = symbolToNextKernelCores
                    .entrySet().iterator();
                 nextCoresIt.hasNext();) {
                Map.Entry entry = (Map.Entry) nextCoresIt.next();
                Symbol symbol = (Symbol) entry.getKey();
                Set nextKernelCores = (Set) entry.getValue();

                // The MultiMap's value set becomes a cache key, so it must not change afterwards.
                LRState nextState = createLRState(nextKernelCores);
                result.symbolToNextState.put(symbol, nextState);
                // Links each item to the successor item under the same symbol; the next state
                // already holds the kernel item for nextCore, because createLRState finishes a
                // state's closure before making any recursive call.
                for (Iterator itemIt = result.items.iterator();
                     itemIt.hasNext();) {
                    Item item = (Item) itemIt.next();
                    DeterministicState nextCore = (DeterministicState) item.core.symbolToState
                            .get(symbol);
                    if (nextCore != null) {
                        Item nextItem = (Item) nextState.coreToItem
                                .get(nextCore);
                        item.symbolToNextItem.put(symbol,
                                nextItem);
                    }
                }
            }
            return result;
        }
    }

    /**
     * A reduction: the nonterminal reduced and one label set per symbol of the rule, in rule
     * order, as built by getReduction. Value equality lets a MultiMap's set hold each distinct
     * reduction once.
     */
    public class Reduction implements LRTable.Reduction {

        private Nonterminal reducedSymbol;

        private List labelSetList;

        public Reduction(Nonterminal reducedSymbol, List labelSetList) {
            this.reducedSymbol = reducedSymbol;
            this.labelSetList = labelSetList;
        }

        public Symbol reducedSymbol() {
            return reducedSymbol;
        }

        public List labelSetList() {
            return labelSetList;
        }

        public int hashCode() {
            return reducedSymbol.hashCode() + labelSetList.hashCode();
        }

        public final boolean equals(Object rhs) {
            return rhs instanceof Reduction ? equals((Reduction) rhs)
                    : false;
        }

        public boolean equals(Reduction rhs) {
            return reducedSymbol.equals(rhs.reducedSymbol)
                   && labelSetList.equals(rhs.labelSetList);
        }

        public String toString() {
            return new StringBuffer().append(reducedSymbol).append(
                    " : ").append(labelSetList).toString();
        }
    }

    /**
     * An LR item: a core state of the CFG graph within one LR state. Items use identity equality,
     * and coreToItem keeps one per core in each LR state. symbolToNextItem points to the matching
     * item in the successor state, and LookaheadDeliverer fills lookaheads.
     */
    private static class Item {

        public final LRState owner;

        public final DeterministicState core;

        public final boolean kernel;

        public Set lookaheads = new LinkedHashSet();

        public Map symbolToNextItem = new LinkedHashMap();

        public Item(LRState owner, DeterministicState core,
                boolean kernel) {
            this.owner = owner;
            this.core = core;
            this.kernel = kernel;
        }

        public String toString() {
            String k = kernel ? " (kernel)" : "";
            String f = core.isFinal ? " (FINAL)" : "";
            return new StringBuffer().append(core).append(f).append(
                    " ; ").append(lookaheads)
                    .append(k).toString();
        }

    }

    /**
     * The successor and reduction maps are exposed through the LRTable.LRState accessors; the
     * other fields are build-time data, and containsFinal records whether any item's core is
     * final.
     */
    private static class LRState implements LRTable.LRState {

        public Map symbolToNextState() {
            return symbolToNextState;
        }

        public Map symbolToNextState = new LinkedHashMap();

        public Map symbolToReductions() {
            return symbolToReductions;
        }

        public MultiMap symbolToReductions = new MultiMap();

        public Set kernelItems = new LinkedHashSet();

        public Set items = new LinkedHashSet();

        public Map coreToItem = new LinkedHashMap();

        public boolean containsFinal = false;

        private static int numberOfInstance = 0;

        /**
         * Numbers come from a static counter that is not reset between generate calls; toString
         * uses them for reports.
         */
        public final int idNumber = numberOfInstance++;

        public String toString() {
            return new StringBuffer().append("LRState")
                    .append(idNumber)
                    .toString();
        }
    }

    /**
     * Subset construction from the nondeterministic graph, cached by the substate set as given,
     * before its epsilon closure.
     */
    private class DeterministicConverter {

        private Map substatesToState = new LinkedHashMap();

        /**
         * Registers the state before bind, so a set reached again during bind returns this object
         * and cycles end. Sets with equal closures but different members give separate states;
         * minimization can merge them later when tag, finality and transitions agree.
         */
        private DeterministicState createDeterministicState(
                Set substates, NondeterministicState finalState) {
            DeterministicState result = (DeterministicState) substatesToState
                    .get(substates);
            if (result == null) {
                result = new DeterministicState();
                substatesToState.put(substates, result);
                bind(substates, finalState, result);
            }
            return result;
        }

        private void bind(Set substates, NondeterministicState finalState,
                DeterministicState target) {
            Set closure = getEpsilonClosure(substates);

            // Tags come from the substates themselves, not the closure, because a tagged state is
            // entered by a link. Tags are told apart by name, as in the minimal form. Null counts
            // as a value, so a tagged and an untagged substate together also log an error, and the
            // target's tag then stays null.
            Set tags = new LinkedHashSet();
            Set tagNames = new HashSet();
            for (Iterator substateIt = substates.iterator();
                 substateIt.hasNext();) {
                NondeterministicState s = (NondeterministicState) substateIt
                        .next();
                if (tagNames.add(s.tag == null ? null : s.tag.getImage())) {
                    tags.add(s.tag);
                }
            }
            if (!tags.isEmpty()) {
                if (tags.size() == 1) {
                    target.tag = (Token) tags.iterator().next();
                } else {
                    boolean first = true;
                    for (Iterator tagIt = tags.iterator();
                         tagIt.hasNext();) {
                        Token tag = (Token) tagIt.next();
                        if (tag != null) {
                            if (first) {
                                logger.error(tag,
                                             "An unified state has different tag(s):");
                                first = false;
                            }
                            logger.error("        {0}", tag);
                        }
                    }
                }
            }

            // finalState is the definition's end state, so reaching it through epsilon moves makes
            // the target final.
            target.isFinal = closure.contains(finalState);
            // Links from all closure states are grouped by symbol, and their targets are unioned
            // to form each symbol's next substate set.
            MultiMap symbolToLinks = new MultiMap();
            MultiMap symbolToSubstates = new MultiMap();
            for (Iterator closureIt = closure.iterator();
                 closureIt.hasNext();) {
                NondeterministicState substate = (NondeterministicState) closureIt
                        .next();
                for (Iterator linkToStatesIt = substate.linkToStates
                        .entrySet().iterator();
                     linkToStatesIt.hasNext();) {
                    Map.Entry entry = (Map.Entry) linkToStatesIt.next();
                    Link link = (Link) entry.getKey();
                    Set states = (Set) entry.getValue();
                    symbolToLinks.add(link.symbol, link);
                    symbolToSubstates.addAll(link.symbol, states);
                }
            }
            for (Iterator symbolLinkIt = symbolToLinks.entrySet()
                    .iterator();
                 symbolLinkIt.hasNext();) {
                Map.Entry entry = (Map.Entry) symbolLinkIt.next();
                Symbol symbol = (Symbol) entry.getKey();
                Set links = (Set) entry.getValue();
                Set labelKinds = new LinkedHashSet();
                for (Iterator linkIt = links.iterator();
                     linkIt.hasNext();) {
                    Link link = (Link) linkIt.next();
                    labelKinds.add(link.labels);
                }
                // Links for one symbol may differ only in hint; then the first link is kept.
                // Differing label sets are an error, and no link is recorded for that symbol.
                if (labelKinds.size() == 1) {
                    target.symbolToLink.put(symbol,
                            links.iterator().next());
                } else {
                    boolean first = true;
                    for (Iterator linkIt = links.iterator();
                         linkIt.hasNext();) {
                        Link link = (Link) linkIt.next();
                        if (first) {
                            logger.error(link.hint,
                                    "An unified symbol has different labeling:");
                            first = false;
                        }
                        logger.error(link.hint, "        {0}",
                                link);
                    }
                }
            }
            for (Iterator substatesIt = symbolToSubstates
                    .entrySet().iterator();
                 substatesIt.hasNext();) {
                Map.Entry entry = (Map.Entry) substatesIt.next();
                Symbol symbol = (Symbol) entry.getKey();
                Set set = (Set) entry.getValue();

                // Recursion builds each successor; the target set is the MultiMap's value set and
                // becomes a cache key.
                DeterministicState newState = createDeterministicState(
                        set, finalState);
                target.symbolToState.put(symbol, newState);
            }
        }

        private Set getEpsilonClosure(Set states) {
            Set result = new LinkedHashSet();
            getEpsilonClosure(result, states);
            return result;
        }

        /**
         * Depth-first walk over epsilon moves; the result includes the starting states, and add
         * returning false stops cycles.
         */
        private void getEpsilonClosure(Set result, Set states) {
            for (Iterator stateIt = states.iterator();
                 stateIt.hasNext();) {
                NondeterministicState state = (NondeterministicState) stateIt
                        .next();
                if (result.add(state)) {
                    getEpsilonClosure(result,
                            state.epsilonMoveStates);
                }
            }
        }
    }

    /**
     * A state of a deterministic graph: symbolToState gives the target for each symbol and
     * symbolToLink the labeled link used for it, and the walks in this class read both maps under
     * the same symbol. Identity equality is used, so states are keyed by object.
     */
    private static class DeterministicState {

        public Token tag;

        public boolean isFinal = false;

        public Map symbolToLink = new LinkedHashMap();

        public Map symbolToState = new LinkedHashMap();

        private static int numberOfInstance = 0;

        public final int idNumber = numberOfInstance++;

        public String toString() {
            return new StringBuffer().append("State").append(idNumber)
                    .toString();
        }
    }

    /**
     * Node of a nondeterministic graph built by link. Because Link compares by value, equal links
     * from one node share one entry whose set holds every target.
     */
    private static class NondeterministicState {

        public Token tag;

        public MultiMap linkToStates = new MultiMap();

        public void link(Link link, NondeterministicState state) {
            linkToStates.add(link, state);
        }

        public Set epsilonMoveStates = new LinkedHashSet();

        public void epsilonLink(NondeterministicState state) {
            epsilonMoveStates.add(state);
        }
    }

    /**
     * A labeled occurrence of a symbol; hint is the source token used in messages. hashCode and
     * equals read all three fields, so none may be null when a Link is hashed or compared.
     */
    private static class Link {

        public Set labels;

        public Symbol symbol;

        public Token hint;

        public Link(Set labels, Symbol symbol, Token hint) {
            this.labels = labels;
            this.symbol = symbol;
            this.hint = hint;
        }

        public int hashCode() {
            return labels.hashCode() ^ symbol.hashCode()
                   ^ hint.hashCode();
        }

        public boolean equals(Object rhs) {
            if (rhs == null) {
                return false;
            }
            if (rhs instanceof Link) {
                return equals((Link) rhs);
            }
            return false;
        }

        public boolean equals(Link rhs) {
            return labels.equals(rhs.labels)
                   && symbol.equals(rhs.symbol)
                   && hint.equals(rhs.hint);
        }

        /**
         * Example: labels {a, b} and symbol X print as a:b:X, in the set's iteration order.
         */
        public String toString() {
            StringBuffer result = new StringBuffer();
            for (Iterator labelIt = labels.iterator();
                 labelIt.hasNext();) {
                String label = (String) labelIt.next();
                result.append(label);
                result.append(':');
            }
            result.append(symbol);
            return result.toString();
        }
    }
}
