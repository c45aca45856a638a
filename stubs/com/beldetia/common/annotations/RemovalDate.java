/*
 * Stand-in for the toolkit's annotation library (not part of this program).
 */
package com.beldetia.common.annotations;

/**
 * Planned removal dates of {@link SubjectToRemoval} APIs.
 */
public enum RemovalDate {
    JUL_01_2025
}
