package beldetia.jchem.db.index.columnwise.column;

import beldetia.common.util.IntVector;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Column for byte arrays. Stores values on disk.
 */
public class DiskByteArrayColumn extends PrimitiveValueColumn implements IndexColumn<byte[]> {
    /**
     * Each instance creates its own temporary file with this prefix.
     */
    public static final String TMP_FILE_PREFIX = "jchem-search-data";

    private RandomAccessFile file;
    private final IntVector startPositions = new IntVector();
    private final IntVector sizes = new IntVector();

    public DiskByteArrayColumn() {
        try {
            File tempFile = File.createTempFile(TMP_FILE_PREFIX, null);
            // the file is only removed on JVM exit, it is never closed explicitly
            tempFile.deleteOnExit();
            file = new RandomAccessFile(tempFile, "rw");
        } catch (IOException e) {
            // If the file cannot be created, file stays null and any later set or get fails.
            e.printStackTrace();
        }
    }
    @Override
    public long getEstimatedSize() {
        // Counts two ints per slot (start and size), about 8 bytes each slot; the data on disk is
        // not counted.
        return startPositions.size()*(4L*2L);
    }

    @Override
    public void set(int index, byte[] value) {
        try {
            // Both index vectors are grown together so that they always have the same size.
            if (index >= startPositions.size()) {
                int newCapacity = calculateNewCapacity(startPositions.size(), index);
                startPositions.setSize(newCapacity);
                sizes.setSize(newCapacity);
            }
            // Null and an empty array are both stored with size 0, so get returns null for either.
            if (value == null) {
                sizes.set(index, 0);
                startPositions.set(index, Ints.saturatedCast(file.getFilePointer()));
                return;
            } else {
                // Values are always appended at the end of the file, so rewriting an index
                // leaves the old bytes on disk. Saturated casts cap positions past the int range.
                file.seek(file.length());
                startPositions.set(index, Ints.saturatedCast(file.getFilePointer()));
                sizes.set(index, value.length);
                file.write(value);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public byte[] get(int index) {
        if (sizes.get(index) == 0) {
            return null;
        }
        try {
            byte[] result = new byte[sizes.get(index)];
            // Seek and read have to run as one unit, because the file pointer is shared between
            // threads.
            synchronized (this) {
                file.seek(startPositions.get(index));
                file.read(result);
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
