/*
 * Maps byte arrays to ByteBuffers by wrapping, which shares the array, and reads elements back as
 * fresh arrays of exactly elementSize bytes.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import java.nio.ByteBuffer;
import java.util.Objects;

public class ByteArrayToByteBufferTransformer implements ElementTransformer<byte[], ByteBuffer> {


    private final int elementSize;

    public ByteArrayToByteBufferTransformer(int elementSize) {
        this.elementSize = elementSize;
    }

    @Override
    public ByteBuffer transform(byte[] original) {
        Objects.requireNonNull(original);
        return ByteBuffer.wrap(original);
    }

    @Override
    public byte[] transformBack(ByteBuffer transformed) {
        Objects.requireNonNull(transformed);
        // Reads elementSize bytes from the buffer's current position and advances it. Fewer
        // remaining bytes throw BufferUnderflowException.
        byte[] result = new byte[elementSize];
        transformed.get(result);
        return result;

    }

}
