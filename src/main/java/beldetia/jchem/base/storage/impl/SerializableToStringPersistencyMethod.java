/*
 * Converts any Serializable value to a Base64 string and back using standard Java object
 * serialization. write and read each delegate to a stateless function object held in a field. The
 * writer serializes into an in-memory byte buffer and then Base64-encodes it, and the reader
 * reverses those steps before an unchecked cast to T. Any failure in either direction is rethrown
 * as an IllegalArgumentException, so an empty Optional comes only from a null function result.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.persister.method.PersistencyMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Optional;
import java.util.function.Function;

class SerializableToStringPersistencyMethod<T extends Serializable> implements PersistencyMethod<T, String> {

    private final Function<T, String> writer = new RecordToString<>();

    private final Function<String, T> reader = new StringToRecord<>();

    @Override
    public Optional<String> write(T objectToPersist) {
        return Optional.ofNullable(writer.apply(objectToPersist));
    }

    @Override
    public Optional<T> read(String persistedObject) {
        return Optional.ofNullable(reader.apply(persistedObject));
    }

    private static final class RecordToString<T> implements Function<T, String> {

        @Override
        public String apply(T input) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(input);
                // Closing flushes the stream's buffered block data into baos, so toByteArray
                // afterwards returns the complete serialized form.
                oos.close();
                return Base64Converter.encode(baos.toByteArray());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private static final class StringToRecord<T> implements Function<String, T> {

        @Override
        public T apply(String input) {
            try {
                byte[] bytes = Base64Converter.decode(input);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                Object obj = ois.readObject();
                ois.close();
                // The cast is unchecked, so a stream holding some other type is not rejected here
                // and fails only where the caller uses the result as T.
                @SuppressWarnings("unchecked")
                T result = (T)obj;
                return result;
            } catch (InvalidClassException e) {
                throw new IllegalArgumentException("The specified input is incompatible with this version.", e);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
