/*
 * Stand-in for the chemistry toolkit's Chemical Terms fingerprint generator type (not part of
 * this program): a marker for generators whose fingerprints expressions can use.
 */
package beldetia.jep;

/**
 * A fingerprint generator.
 */
public interface FingerprintGenerator {
}
