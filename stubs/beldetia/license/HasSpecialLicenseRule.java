/*
 * Stand-in for the licence library's marker annotation (not part of this program): marks classes
 * whose licence check depends on the request (e.g. search type).
 */
package beldetia.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class with special licensing rules.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HasSpecialLicenseRule {
}
