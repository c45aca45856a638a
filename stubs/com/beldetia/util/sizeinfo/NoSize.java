/*
 * Stand-in for the common library's memory-size estimation (not part of this program): marks a
 * field whose referent is left out of deep size estimation.
 */
package com.beldetia.util.sizeinfo;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The object a field refers to is not counted by {@link SizeInfo#deepSizeOf(Object)} (for
 * shared objects, e.g. a pool or an updater).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NoSize {
}
