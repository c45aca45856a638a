package beldetia.sss.screen.supergraph;

import beldetia.core.calculations.FindAllRings;

/**
 * Ring search that also serves Markush supergraphs: the rings of the graph as it is given.
 */
public class SupergraphFindAllRings extends FindAllRings {
}
