/*
 * Defines the view that a generated table gives. A caller starts at the state that
 * symbolToInitialState gives for the wanted symbol, follows symbolToNextState on each shift, and
 * picks reductions from symbolToReductions by the lookahead symbol until finalState is reached.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

import java.util.List;
import java.util.Map;

/**
 * An LR parsing table: the initial state of each parsable symbol and the state that accepts.
 */
public abstract class LRTable {

    /**
     * @return a map from each parsable symbol to its initial state
     */
    public abstract Map symbolToInitialState();

    public abstract LRTable.LRState finalState();

    public interface LRState {

        /**
         * @return a map from each shiftable symbol to the state after the shift
         */
        Map symbolToNextState();

        /**
         * @return a map from each lookahead symbol to the set of its reductions
         */
        Map symbolToReductions();
    }

    public interface Reduction {

        Symbol reducedSymbol();

        /**
         * @return the label set of each reduced symbol, in input order
         */
        List labelSetList();
    }
}
