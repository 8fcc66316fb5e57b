/*
 * Provides an AssertJ-style check that an object's non-null fields are exactly a given set of
 * names. The main method walks every declared field, inherited ones included. It collects listed
 * fields that hold null and unlisted fields that hold a value, then raises one assertion failure
 * naming both groups. The two shorter overloads build the AssertionInfo from Assertions.assertThat
 * and forward to it. SpecificNonNullFields turns the lists into the failure message, choosing a
 * template by which lists are empty.
 */
package com.zalsara.hi.utils;

import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.assertj.core.api.AssertionInfo;
import org.assertj.core.api.Assertions;
import org.assertj.core.error.BasicErrorMessageFactory;
import org.assertj.core.internal.Failures;
import org.assertj.core.internal.Objects;
import org.assertj.core.util.Lists;
import org.assertj.core.util.Sets;
import org.assertj.core.util.introspection.FieldSupport;
import org.assertj.core.util.introspection.PropertyOrFieldSupport;
import org.assertj.core.util.introspection.PropertySupport;

public class OtherAssertions {

    /**
     * Sets how unlisted primitive fields are judged: ignore never reports them, and assertDefault
     * reports any whose value differs from its type's default.
     */
    public enum PrimitivesBehavior {
        ignore,
        assertDefault
    }

    /**
     * Verifies that the actual object has non-null values for only the provided field names
     * and requires primitive values to have default values.
     */
    public static <A> void assertOnlyTheseFieldsNonNull(A actual, String... propertiesOrFieldsWithValue) {
        // Defaults to assertDefault, so an unlisted int field holding 3 fails the check.
        assertOnlyTheseFieldsNonNull(Assertions.assertThat(actual).getWritableAssertionInfo(), actual, PrimitivesBehavior.assertDefault, propertiesOrFieldsWithValue);
    }

    /**
     * Verifies that the actual object has non-null values for only the provided field names.
     */
    public static <A> void assertOnlyTheseFieldsNonNull(A actual, PrimitivesBehavior primitivesBehavior, String... propertiesOrFieldsWithValue) {
        assertOnlyTheseFieldsNonNull(Assertions.assertThat(actual).getWritableAssertionInfo(), actual, primitivesBehavior, propertiesOrFieldsWithValue);
    }

    /**
     * Verifies that the actual object has non-null values for only the provided field names.
     */
    public static <A> void assertOnlyTheseFieldsNonNull(AssertionInfo info, A actual, PrimitivesBehavior primitivesBehavior, String... propertiesOrFieldsWithValue) {
        // Fails through AssertJ on a null object before actual.getClass() is reached.
        Assertions.assertThat(actual).isNotNull();
        Set<Field> declaredFieldsIncludingInherited = Objects.getDeclaredFieldsIncludingInherited(actual.getClass());
        LinkedList<String> nullFieldNames = new LinkedList<String>();
        LinkedList<String> nonNullFieldNames = new LinkedList<String>();
        // Holds the expected names for lookup; a repeated name collapses to one entry, and a name
        // that matches no field is never checked.
        LinkedHashSet<String> expectedFields = Sets.newLinkedHashSet(propertiesOrFieldsWithValue);

        for (Field field : declaredFieldsIncludingInherited) {
            String fieldName = field.getName();

            boolean isPrimitive = field.getType().isPrimitive();
            if (expectedFields.contains(fieldName)) {
                if (isPrimitive) {
                    //primitive fields won't let you shoot yourself in the foot by setting them to null, ignore them
                    continue;
                }

                if (!canReadFieldValue(field, actual)) {
                    // skip non readable field
                    continue;
                }

                // Reads through a getter or the field itself; a listed field is reported only when
                // this read gives null.
                Object actualFieldValue = PropertyOrFieldSupport.COMPARISON.getValueOf(fieldName, actual);
                if (actualFieldValue == null) {
                    nullFieldNames.add(fieldName);
                }
            } else {
                // Static fields are skipped only among unlisted names; a listed static field still
                // goes through the null check above.
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // A field that can be read neither directly nor through a public getter is left
                // out of both lists.
                if (!canReadFieldValue(field, actual)) {
                    continue;
                }

                Object actualFieldValue = PropertyOrFieldSupport.COMPARISON.getValueOf(fieldName, actual);

                if (isPrimitive) {
                    // The null guard keeps null away from isDefaultPrimitive; under ignore,
                    // unlisted primitives are never added.
                    if (primitivesBehavior == PrimitivesBehavior.assertDefault && actualFieldValue != null && !isDefaultPrimitive(actualFieldValue)) {
                        nonNullFieldNames.add(fieldName);
                    }
                } else {
                    if (actualFieldValue != null) {
                        nonNullFieldNames.add(fieldName);
                    }
                }
            }

        }

        // Nothing is thrown when both lists are empty, for example when only "name" is listed and
        // the object's one other field is a null String.
        if ((!nullFieldNames.isEmpty() || !nonNullFieldNames.isEmpty())) {
            throw Failures.instance().failure(info, SpecificNonNullFields.shouldHaveNullFieldsExcept(actual, nullFieldNames, nonNullFieldNames, Lists.newArrayList(propertiesOrFieldsWithValue)));
        }
    }

    /**
     * Verifies the provided value is equal to the expected default value for the primitives.
     * I.e. for {@link boolean}, it will verify value is false and for int, it will verify the value is 0.
     * @param value
     */
    @VisibleForTesting
    static boolean isDefaultPrimitive(Object value) {
        // Float and Double are tested before the general Number case because longValue truncates:
        // 0.5f would become 0 and wrongly count as default.
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue() == 0.0;
        } else if (value instanceof Number) {
            // Boxed int, long, short and byte values land here and convert to long exactly.
            return ((Number) value).longValue() == 0;
        } else if (value instanceof Boolean) {
            return !((Boolean) value).booleanValue();
        } else if (value instanceof Character) {
            return ((Character) value).charValue() == 0;
        } else {
            throw new IllegalArgumentException("Given value is not a primitive compatible type");
        }
    }

    private static <A> boolean canReadFieldValue(Field field, A actual) {
        // True when AssertJ's comparison rules allow reading the field directly, or when a public
        // getter exists for that name.
        return FieldSupport.comparison().isAllowedToRead(field) || PropertySupport.instance().publicGetterExistsFor(field.getName(), actual);
    }

    public static class SpecificNonNullFields extends BasicErrorMessageFactory {

        /**
         * Used when some listed fields are null and some unlisted fields hold values; the %s slots
         * take, in order, the object, the null listed names, the non-null unlisted names and the
         * full expected list.
         */
        private static final String EXPECTED_NONNULL_NULL = "%nExpecting%n" +
                "  <%s>%n" +
                "these properties to be non-null: <%s>%n" +
                "And these to be null: <%s>%n" +
                "These should be all the non-null fields: <%s>";

        private static final String EXPECTED_NONNULL = "%nExpecting%n" +
                "  <%s>%n" +
                "these properties to be non-null: <%s>%n" +
                "These should be all the non-null fields: <%s>";

        private static final String EXPECTED_NULL = "%nExpecting%n" +
                "  <%s>%n" +
                "these properties to be null: <%s>%n" +
                "These should be all the non-null fields: <%s>";

        public SpecificNonNullFields(Object actual, List<String> nullOrNonNullFields, boolean expectedThemToBeNull, List<String> expectedNonNullFields) {
            // The flag selects EXPECTED_NULL for names that should have been null, or
            // EXPECTED_NONNULL for names that should have held values.
            super((expectedThemToBeNull) ? EXPECTED_NULL : EXPECTED_NONNULL, actual, nullOrNonNullFields, expectedNonNullFields);
        }

        public SpecificNonNullFields(Object actual, List<String> nullFields, List<String> nonNullFields, List<String> expectedNonNullFields) {
            super(EXPECTED_NONNULL_NULL, actual, nullFields, nonNullFields, expectedNonNullFields);
        }

        public static SpecificNonNullFields shouldHaveNullFieldsExcept(Object actual, List<String> nullFields, List<String> nonNullFields, List<String> expectedNonNullFields) {
            // Example: no null listed fields and nonNullFields [b] selects EXPECTED_NULL with [b],
            // while null listed field [a] and no unlisted values selects EXPECTED_NONNULL with
            // [a]; with both lists filled, the combined template is used.
            if (nullFields.isEmpty() || nonNullFields.isEmpty()) {
                return new SpecificNonNullFields(actual, (nullFields.isEmpty()) ? nonNullFields:nullFields, nullFields.isEmpty(), expectedNonNullFields);
            } else {
                return new SpecificNonNullFields(actual, nullFields, nonNullFields, expectedNonNullFields);
            }
        }
    }
}
