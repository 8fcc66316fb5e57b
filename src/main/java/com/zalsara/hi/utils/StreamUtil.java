package com.zalsara.hi.utils;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * 
 * Collector utility to do different stuff
 *
 */
public class StreamUtil {

    /**
     * Collector returning the only element of the stream. Throws
     * IllegalArgumentException if there is more than one element and
     * NoSuchElementException if there is none.
     * 
     * @param <T>
     *            type of object Stream is handling
     * @return the only element
     */
    public static <T> Collector<T, AtomicReference<T>, T> toOnlyElement() {
        // A null element cannot be told apart from no element: it leaves the holder null, so the
        // result is the default or NoSuchElementException.
        return new OnlyElementCollector<T>();
    }

    /**
     * 
     * Collector returning the only element of the stream, fallback to default value
     * 
     * @param <T>
     *            type of object Stream is handling
     * @param defaultValue
     *            default value if no element is present
     * @return the only element, or the default value
     */
    public static <T> Collector<T, AtomicReference<T>, T> toOnlyElement(T defaultValue) {
        return new OnlyElementCollector<T>(defaultValue);
    }

    /**
     * 
     * Collector returning unmodifiable list of elements
     * 
     * @param <T>
     *            type of object Stream is handling
     * @return Unmodifiable list
     */
    public static <T> Collector<T, List<T>, List<T>> toImmutableList() {
        // The combiner appends the right part after the left, so a parallel stream keeps encounter
        // order. The finisher wraps the accumulated list rather than copying it.
        return Collector.of(ArrayList::new, List::add,
                (left, right) -> {
                    left.addAll(right);
                    return left;
                }, Collections::unmodifiableList);
    }

    /**
     * 
     * Collector returning unmodifiable set of elements
     * 
     * @param <T>
     *            type of object Stream is handling
     * @return Unmodifiable set
     */
    public static <T> Collector<T, Set<T>, Set<T>> toImmutableSet() {
        return Collector.of(HashSet::new, Set::add,
                (left, right) -> {
                    left.addAll(right);
                    return left;
                }, Collections::unmodifiableSet);
    }

    /**
     * The holder's null value means "no element seen yet"; any non-null value is the one element.
     */
    private static class OnlyElementCollector<T> implements Collector<T, AtomicReference<T>, T> {

        private boolean hasDefaultValue;
        private T defaultValue;

        OnlyElementCollector() {
            this.hasDefaultValue = false;
        }

        OnlyElementCollector(T defaultValue) {
            this.hasDefaultValue = true;
            this.defaultValue = defaultValue;
        }

        @Override
        public Supplier<AtomicReference<T>> supplier() {
            return AtomicReference::new;
        }

        @Override
        public BiConsumer<AtomicReference<T>, T> accumulator() {
            return (ref, obj) -> {
                // compareAndSet succeeds only while the holder is still null, so a second element
                // throws IllegalArgumentException.
                final boolean setValue = ref.compareAndSet(null, obj);
                if (!setValue) {
                    throw new IllegalArgumentException();
                }
            };
        }

        @Override
        public BinaryOperator<AtomicReference<T>> combiner() {
            return (ref, ref2) -> {
                // Both partial results are taken out first; if both held an element, the stream
                // had at least two.
                final T refVal = ref.getAndSet(null);
                final T ref2Val = ref2.getAndSet(null);
                T previous = null;
                if (refVal != null && ref2Val != null) {
                    throw new IllegalArgumentException();
                } else if (refVal != null) {
                    previous = ref.getAndSet(refVal);
                } else if (ref2Val != null) {
                    previous = ref.getAndSet(ref2Val);
                }
                // A non-null previous value means ref was written between the two getAndSet calls,
                // which counts as a second element.
                if (previous != null) {
                    throw new IllegalArgumentException();
                }
                return ref;
            };
        }

        @Override
        public Function<AtomicReference<T>, T> finisher() {
            return ref -> {
                final T val = ref.get();
                if (val == null) {
                    if (hasDefaultValue) {
                        return defaultValue;
                    } else {
                        throw new NoSuchElementException();
                    }
                } else {
                    return val;
                }
            };
        }

        /**
         * CONCURRENT with UNORDERED lets a parallel stream feed one shared holder from several
         * threads. That is why the holder is an AtomicReference and the accumulator uses
         * compareAndSet.
         */
        private Set<Characteristics> characteristics = ImmutableSet.of(Characteristics.CONCURRENT, Characteristics.UNORDERED);

        @Override
        public Set<Characteristics> characteristics() {
            return characteristics;
        }

    }
}
