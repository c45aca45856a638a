/*
 * Stand-in for the chemistry toolkit's search-model wrapper of a Markush supergraph (not part of
 * this program).
 */
package com.beldetia.search.model;

import beldetia.enumeration.supergraph.Supergraph;

/**
 * A Markush supergraph as the search sees it.
 */
public class SupergraphWrapper extends ChemicalStructure {

    private final Supergraph supergraph;

    /**
     * @param supergraph the supergraph
     */
    public SupergraphWrapper(Supergraph supergraph) {
        super(supergraph);
        this.supergraph = supergraph;
    }

    /** @return the supergraph */
    public Supergraph asSuperGraph() {
        return supergraph;
    }
}
