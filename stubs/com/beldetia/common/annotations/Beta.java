/*
 * Stand-in for the toolkit's annotation library (not part of this program).
 */
package com.beldetia.common.annotations;

import java.lang.annotation.Documented;

/**
 * Marks an API still in beta.
 */
@Documented
public @interface Beta {
}
