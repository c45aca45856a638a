package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.search.Screener;

/**
 * A {@link Screener} that keeps the screening data of its collection.
 *
 * @param <T> type of the screening data of the screener
 */
public interface ScreenerCache<T> extends Screener {

    /**
     * @param fpColumnCount number of fingerprint columns
     */
    void setFpColumnCount(int fpColumnCount);
}
