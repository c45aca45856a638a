/*
 * Keeps one shared pool of compiled Chemical Terms expressions, keyed by their source text and
 * capped at 10000 entries. Callers take a compiled ChemJEP with getCreateChemJep and hand it back
 * with recycleChemJep under the same expression. createPoolItem compiles new entries through a
 * single Evaluator that is created on first use.
 */
package beldetia.jchem.base.search.structurerecord;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.util.cache.CachedPools;

public class ChemJepCacheMolContext extends CachedPools<String, ChemJEP<MolContext>> {

    private static final ChemJepCacheMolContext chemJepCache = new ChemJepCacheMolContext();
    private Evaluator evaluator;

    /**
     * constructor
     */
    public ChemJepCacheMolContext() {
        this.setMaxSize(10000);
    }


    /**
     * @param key
     * @return ChemJep
     * @throws Exception
     */
    @Override
    public ChemJEP<MolContext> createPoolItem(String key) throws Exception {
        // The Evaluator is built on the first compile and reused for every later key of this
        // instance.
        if (evaluator == null) {
            evaluator = new Evaluator();
        }
        return evaluator.compile(key, MolContext.class);
    }

    /**
     * @param expression
     * @return pooled ChemJEP
     * @throws Exception
     */
    public static ChemJEP<MolContext> getCreateChemJep(final String expression) throws Exception {
        // Every caller goes through the single static instance, so all callers share one pool and
        // one Evaluator.
        return (ChemJEP<MolContext>) chemJepCache.getCreatePoolItem(expression);
    }


    /**
     * @param expression
     * @param chemJep
     */
    public static void recycleChemJep(final String expression, final ChemJEP<MolContext> chemJep) {
        chemJepCache.recyclePoolItem(expression, chemJep);
    }


}
