/*
 * Stand-in for the toolkit's annotation library (not part of this program).
 */
package com.beldetia.common.annotations;

import java.lang.annotation.Documented;

/**
 * Marks an API that is to be removed.
 */
@Documented
public @interface SubjectToRemoval {

    /** @return when it is removed */
    RemovalDate date();
}
