/*
 * Stand-in for the toolkit's annotation library (not part of this program).
 */
package com.beldetia.common.annotations;

import java.lang.annotation.Documented;

/**
 * Marks the public API.
 */
@Documented
public @interface PublicApi {
}
