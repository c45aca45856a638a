/*
 * Applies the right standardization to query and target molecules before a structure search,
 * choosing per molecule between a standardizer, plain aromatization and Markush aromatization. A
 * Builder collects the table type, search type and two optional standardizers, and the private
 * constructor derives a query standardizer from the target one when none is given.
 * standardizeQuery and standardizeTarget first decide whether a molecule is handled as a query or
 * as a target, then route it through the same private helpers, which change the molecule in place.
 * The getters and the copy constructor hand out new Standardizer objects built from the held ones,
 * not the held instances.
 */
package beldetia.util.standardizer;

import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.base.search.MolSetSearch;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.extended.util.StandardizerUtil;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.MapReactionAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;

public class QueryTargetStandardizer {

    private final StructureCollectionType tableType;
    private final int searchType;
    private final Standardizer targetStandardizer;
    private final Standardizer queryStandardizer;

    public static class Builder {

        private StructureCollectionType tableType;
        private int searchType;

        private Standardizer targetStandardizer;
        private Standardizer queryStandardizer;

        public Builder() {
            tableType = StructureCollectionType.getDefault();
            // The default search type is SUBSTRUCTURE. Only DUPLICATE and SUPERSTRUCTURE change how
            // queries are handled, in queryAsTarget.
            searchType = SearchConstants.SUBSTRUCTURE;

            targetStandardizer = null;
            queryStandardizer = null;
        }

        public Builder tableType(StructureCollectionType tableType) {
            this.tableType = tableType;
            return this;
        }

        public Builder searchType(int searchType) {
            this.searchType = searchType;
            return this;
        }

        public Builder targetStandardizer(Standardizer targetStandardizer) {
            this.targetStandardizer = targetStandardizer;
            return this;
        }

        public Builder queryStandardizer(Standardizer queryStandardizer) {
            this.queryStandardizer = queryStandardizer;
            return this;
        }

        public QueryTargetStandardizer create() {
            return new QueryTargetStandardizer(tableType, searchType, targetStandardizer, queryStandardizer);
        }
    }

    private QueryTargetStandardizer(
            StructureCollectionType tableType,
            int searchType,
            Standardizer targetStandardizer, Standardizer queryStandardizer) {

        this.tableType = tableType;
        this.searchType = searchType;

        // With no query standardizer given, one is built from the target standardizer; if both are
        // null, both stay null and standardizeOrAromatize only aromatizes every molecule.
        if (queryStandardizer == null) {
            this.queryStandardizer = targetStandardizer != null ?
                    StandardizerUtil.createQueryStandardizer(targetStandardizer) :
                    null;
        } else {
            this.queryStandardizer = queryStandardizer;
        }

        this.targetStandardizer = targetStandardizer;
    }

    /**
     * The new instance gets its own Standardizer objects built from the other's, so the two
     * instances never hold the same standardizer objects.
     */
    public QueryTargetStandardizer(QueryTargetStandardizer other) {
        this.tableType = other.tableType;
        this.searchType = other.searchType;
        this.targetStandardizer = other.targetStandardizer != null ? new Standardizer(other.targetStandardizer) : null;
        this.queryStandardizer = other.queryStandardizer != null ? new Standardizer(other.queryStandardizer) : null;
    }

    /**
     * Returns a new Standardizer built from the held one rather than the held instance, or null
     * when none is held.
     */
    public Standardizer getQueryStandardizer() {
        return queryStandardizer != null ? new Standardizer(queryStandardizer) : null;
    }

    public Standardizer getTargetStandardizer() {
        return targetStandardizer != null ? new Standardizer(targetStandardizer) : null;
    }

    public AromatizationMethod getAromatizationMethod() {
        return StandardizerUtil.getAromatizationMethod(targetStandardizer);
    }

    /**
     * In DUPLICATE or SUPERSTRUCTURE search the query takes the target path, where only its own
     * structure decides whether it is Markush; otherwise the query standardizer is used.
     */
    public void standardizeQuery(Molecule query) {

        if (queryAsTarget()) {
            standardizeAsTarget(query, isMarkushQuery(query));
        } else {
            standardizeAsQuery(query);
        }
    }

    /**
     * Targets in a table of query structures get the query standardizer; all other targets take
     * the target path, where a Markush library table makes every target Markush.
     */
    public void standardizeTarget(Molecule target) {

        if (targetAsQuery()) {
            standardizeAsQuery(target);
        } else {
            standardizeAsTarget(target, isMarkushTarget(target));
        }
    }

    // search types 5 and 6 standardize the query the same way as targets
    private boolean queryAsTarget() {
        return searchType == SearchConstants.DUPLICATE
                || searchType == SearchConstants.SUPERSTRUCTURE;
    }

    private boolean targetAsQuery() {
        return tableType == StructureCollectionType.QUERY_STRUCTURES;
    }

    private void standardizeAsQuery(Molecule mol) {
        standardizeOrAromatize(mol, queryStandardizer);
    }

    /**
     * Markush molecules skip the target standardizer entirely and are only R-logic-cleaned and
     * Markush-aromatized. For a reaction, atom mapping is computed first unless the target
     * standardizer already holds a MapReactionAction, so standardization or aromatization runs
     * after the mapping.
     */
    private void standardizeAsTarget(Molecule mol, boolean markush) {
        if (markush) {
            markushAromatize(mol);
        } else {
            if (mol instanceof RxnMolecule && !hasAutomapperAction(targetStandardizer)) {
                SearchUtil.calculateReactionMapping(mol, MolSetSearch.ABAS_EXECUTOR);
            }
            standardizeOrAromatize(mol, targetStandardizer);
        }
    }

    /**
     * Scans the configured actions and stops at the first MapReactionAction; a null standardizer
     * counts as having none, so reactions are then mapped through SearchUtil.
     */
    private boolean hasAutomapperAction(Standardizer standardizer) {
        if (standardizer == null) {
            return false;
        }
        StandardizerConfiguration configuration = standardizer.getConfiguration();
        for (StandardizerAction action: configuration.getActions()) {
            if (action instanceof MapReactionAction) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to plain aromatization when no standardizer is held, so the molecule is still
     * aromatized.
     */
    private static void standardizeOrAromatize(Molecule mol, Standardizer standardizer) {
        if (standardizer != null) {
            standardizer.standardize(mol);
        } else {
            aromatize(mol);
        }
    }

    /**
     * The atom count check runs first, so an empty molecule is never treated as Markush and
     * Supergraph is not consulted for it.
     */
    private static boolean isMarkushQuery(Molecule query) {
        return query.getAtomCount() > 0 && Supergraph.isMarkushMolecule(query);
    }

    /**
     * A Markush library table makes every target Markush, even one with no atoms; in other tables
     * the same structural test as for queries applies.
     */
    private boolean isMarkushTarget(Molecule target) {
        return tableType == StructureCollectionType.MARKUSH_LIBRARIES ||
                (
                        target.getAtomCount() > 0 &&
                        Supergraph.isMarkushMolecule(target)
                );
    }

    private static void aromatize(Molecule mol) {
        mol.aromatize(2);
    }

    private static void markushAromatize(Molecule mol) {
        cleanRlogic(mol);
        new MarkushAromata().aromatize(mol);
    }

    /**
     * Molecules that are null or not RgMolecule are left unchanged. For each R-group index from 0
     * to the count minus one, the R-logic value keeps only its low 15 bits (for example 0x8003
     * becomes 0x0003) and its range is set to an empty string, before MarkushAromata runs.
     */
    private static void cleanRlogic(Molecule molecule) throws IllegalArgumentException {
        if (molecule == null) {
            return;
        }

        if (molecule instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule)molecule;
            int n = rgMol.getRgroupCount();
            for (int i = 0; i < n; ++i) {
                rgMol.setRlogic(i, rgMol.getRlogic(i) & 0x7FFF);
                rgMol.setRlogicRange(i, "");
            }
        }
    }
}
