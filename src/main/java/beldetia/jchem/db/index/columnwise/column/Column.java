package beldetia.jchem.db.index.columnwise.column;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a store as one of its columns. The store collects the marked fields
 * reflectively at run time (e.g. to add up their estimated sizes), so the field's type must
 * implement {@link HasEstimatedSize}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
}
