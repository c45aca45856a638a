/*
 * Stand-in for the common library's memory-size estimation (not part of this program): sizes
 * estimated by reflection with the figures of SizeConstants.
 */
package com.beldetia.util.sizeinfo;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Estimates the memory an object takes. Fields the estimator may not read (those of the JDK's
 * own classes) count with their shallow size only.
 */
public final class SizeInfo {

    private final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();

    private SizeInfo() {
    }

    /** @return a new estimator */
    public static SizeInfo newInstance() {
        return new SizeInfo();
    }

    /**
     * @param o an object (may be null)
     * @return the bytes the object itself takes, without the objects it refers to
     */
    public long shallowSizeOf(Object o) {
        if (o == null) {
            return 0;
        }
        Class<?> c = o.getClass();
        if (c.isArray()) {
            Class<?> component = c.getComponentType();
            long element = component.isPrimitive() ? primitiveSize(component) : SizeConstants.REFERENCE_SIZE;
            return SizeConstants.roundUp(SizeConstants.ARRAY_HEADER_SIZE + element * Array.getLength(o));
        }
        long size = SizeConstants.OBJECT_HEADER_SIZE;
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    Class<?> t = f.getType();
                    size += t.isPrimitive() ? primitiveSize(t) : SizeConstants.REFERENCE_SIZE;
                }
            }
        }
        return SizeConstants.roundUp(size);
    }

    /**
     * @param o an object (may be null)
     * @return the bytes the object and every object reachable from it take, each counted once;
     *         fields marked {@link NoSize} are not followed
     */
    public long deepSizeOf(Object o) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Object> todo = new ArrayDeque<>();
        long total = 0;
        if (o != null) {
            todo.push(o);
        }
        while (!todo.isEmpty()) {
            Object current = todo.pop();
            if (!seen.add(current) || current instanceof Class) {
                continue;
            }
            total += shallowSizeOf(current);
            Class<?> c = current.getClass();
            if (c.isArray()) {
                if (!c.getComponentType().isPrimitive()) {
                    for (int i = 0; i < Array.getLength(current); i++) {
                        Object element = Array.get(current, i);
                        if (element != null) {
                            todo.push(element);
                        }
                    }
                }
                continue;
            }
            if (c.getName().startsWith("java.")) {
                total += followContents(current, todo);
            }
            for (Field f : referenceFields(c)) {
                try {
                    Object value = f.get(current);
                    if (value != null) {
                        todo.push(value);
                    }
                } catch (IllegalAccessException e) {
                    // a field that cannot be read counts with its reference only
                }
            }
        }
        return total;
    }

    /**
     * The fields of the JDK's collections cannot be read: their entries are followed instead,
     * and their inner storage is counted as about two references an entry (a bit set: its word
     * array).
     */
    private static long followContents(Object o, Deque<Object> todo) {
        List<Object> contents = new ArrayList<>();
        try {
            if (o instanceof Collection) {
                contents.addAll((Collection<?>) o);
            } else if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    contents.add(e.getKey());
                    contents.add(e.getValue());
                }
            } else if (o instanceof BitSet) {
                return SizeConstants.roundUp(SizeConstants.ARRAY_HEADER_SIZE + ((BitSet) o).size() / Byte.SIZE);
            } else {
                return 0;
            }
        } catch (RuntimeException e) {
            // changed while being read: counted as far as it was read
        }
        for (Object element : contents) {
            if (element != null) {
                todo.push(element);
            }
        }
        return SizeConstants.roundUp(2L * SizeConstants.REFERENCE_SIZE * contents.size());
    }

    private List<Field> referenceFields(Class<?> c) {
        return fieldCache.computeIfAbsent(c, k -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> s = k; s != null; s = s.getSuperclass()) {
                for (Field f : s.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
                            && !f.isAnnotationPresent(NoSize.class) && f.trySetAccessible()) {
                        fields.add(f);
                    }
                }
            }
            return fields;
        });
    }

    private static long primitiveSize(Class<?> t) {
        if (t == long.class || t == double.class) {
            return 8;
        }
        if (t == int.class || t == float.class) {
            return 4;
        }
        if (t == short.class || t == char.class) {
            return 2;
        }
        return 1;
    }
}
