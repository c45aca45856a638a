package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;

import com.beldetia.util.sizeinfo.SizeConstants;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.hash.TIntIntHashMap;

class IntToIntMap {
    private static final int NO_ENTRY_KEY = -1;
    private static final int NO_ENTRY_VALUE = -1;    
    private static final int DEFAULT_CAPACITY = 1000;

    private final TIntIntHashMap intIntMap;

    public IntToIntMap(){
        // Starts with room for 1000 entries and a load factor of 0.5, so the table grows before it
        // is more than half full.
        intIntMap = new TIntIntHashMap(DEFAULT_CAPACITY, 0.5f, NO_ENTRY_KEY, NO_ENTRY_VALUE);
    }


    public void put(int key, int value) {
        assert value>=0;
        intIntMap.put(key, value);
    }

    public int get(int key) {
       return intIntMap.get(key);
    }

    public void remove(int key) {
        intIntMap.remove(key);
    }

    public IntVector keySet() {
        IntVector keys = new IntVector(intIntMap.size());
        keys.addAll(intIntMap.keys());
        return keys;
    }

    public IntVector values() {
        IntVector values = new IntVector(intIntMap.size());
        values.addAll(intIntMap.values());
        return values;
    }

    /**
     * Adds three array headers, 4 bytes per slot for the key and value arrays (both taken as
     * _set's length), and one byte per capacity slot for the states. For example, a _set length of
     * 2003 and a capacity of 2003 give 3 headers + 16024 + 2003.
     */
    public long getEstimatedSize(){
        // _values, _set, _states (_noEntryKey, _noEntryValue)
        int setLength = intIntMap._set.length;
        int valueLength = setLength;        
        return SizeConstants.ARRAY_HEADER_SIZE*3L
            + (valueLength + setLength) * 4L
            + intIntMap.capacity() * 1;
    }

    @Override
    public String toString() {
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append("[");
        TIntIntIterator iterator = intIntMap.iterator();
        while(iterator.hasNext()) {
            iterator.advance();
            stringBuffer.append("["+iterator.key() + ", " + iterator.value() + "], ");                       
        }
        // The loop leaves a trailing ", " after the last pair, and the replace turns those two
        // characters into the closing bracket. A map holding 1->2 renders as [[1, 2]], and an
        // empty map as [].
        if (stringBuffer.length() > 1) {
            stringBuffer.replace(stringBuffer.length() -2, stringBuffer.length() ,"]");
        } else {
            stringBuffer.append("]");
        }
        return stringBuffer.toString();
    }
}
