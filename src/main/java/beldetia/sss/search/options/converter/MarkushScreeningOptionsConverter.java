/*
 * Converts Markush screening options between text and a set of screening types: input is an on/off
 * flag, optionally followed by a colon and a comma-separated type list, and output records only
 * whether the set is empty.
 */
package beldetia.sss.search.options.converter;

import beldetia.common.util.StringTools;
import beldetia.sss.search.options.MarkushScreeningType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class MarkushScreeningOptionsConverter implements ValueConverter<Set<MarkushScreeningType>> {

	@Override
	public String toString(Set<MarkushScreeningType> value) {
		// Only emptiness is kept, so the specific types do not survive the text form.
		boolean markushScreeningEnabled = value.size() > 0;
		String result;
		if (markushScreeningEnabled) {
			result = "y";
		} else {
			result = "n";
		}
		return result;
	}

	@Override
	public Set<MarkushScreeningType> fromString(Set<MarkushScreeningType> currentValue, String stringForm) {
		// For example, "y:a,b" splits into "y" and "a,b ", while "y:a:b" gives three parts and is
		// rejected.
		String[] parts = (stringForm + " ").split(":");
		if (parts.length != 2 && parts.length != 1) {
			throw new UnknownValueException(stringForm);
		}
		boolean enabled = BooleanConverter.INSTANCE.fromString(null, parts[0].trim());
		if (enabled) {
			if (parts.length == 1) {
				return getAllMarkushScreeningOptions();
			}
			String typesString = parts[1].trim();
			// A blank type list after the colon means all types.
			return StringTools.isNullOrEmpty(typesString) ? getAllMarkushScreeningOptions() : getSpecificMarkushScreeningTypes(typesString);
		} else {
			return new HashSet<>();
		}
	}

	public Set<MarkushScreeningType> getAllMarkushScreeningOptions() {
		return EnumSet.allOf(MarkushScreeningType.class);
	}

	public Set<MarkushScreeningType> getSpecificMarkushScreeningTypes(final String typesString) {
		Set<MarkushScreeningType> result = new HashSet<>();
		// Names are not trimmed, and duplicates collapse in the set.
		final String[] parts = typesString.split(",");
		for (final String typeString : parts) {
			result.add(MarkushScreeningType.fromString(typeString));
		}
		return result;
	}
}
