/*
 * Builds immutable lists backed by an array: newList, emptyList and toList each wrap a fresh
 * array, and clearToList takes such a copy before it empties its source. The wrapper inherits add,
 * set and remove from AbstractList, which throw UnsupportedOperationException, and map fills a new
 * wrapper instead of changing the array.
 */
package org.eclipse.statet.jcommons.collections;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;
import java.util.function.Function;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;


@NonNullByDefault
public final class ImCollections {
	
	
	@SafeVarargs
	public static <E> ImList<E> newList(final E... elements) {
		// The clone keeps later writes to the caller's array out of the list.
		return new ArrayImList<>(elements.clone());
	}
	
	public static <E> ImList<E> emptyList() {
		return new ArrayImList<>(new Object[0]);
	}
	
	public static <E> ImList<E> toList(final List<? extends E> list) {
		return new ArrayImList<>(list.toArray());
	}
	
	/**
	 * Returns an immutable copy of the list and then removes all elements from the list.
	 */
	public static <E> ImList<E> clearToList(final List<? extends E> list) {
		final ImList<E> copy= toList(list);
		// The copy is taken first, so the returned list still holds the elements that clear then
		// removes from the source.
		list.clear();
		return copy;
	}
	
	
	private ImCollections() {
	}
	
	
	private static final class ArrayImList<E> extends AbstractList<E> implements ImList<E>, RandomAccess {
		
		
		private final Object[] elements;
		
		
		public ArrayImList(final Object[] elements) {
			this.elements= elements;
		}
		
		
		@Override
		public int size() {
			return this.elements.length;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public E get(final int index) {
			return (E)this.elements[index];
		}
		
		@Override
		public <R> ImList<R> map(final Function<? super E, ? extends R> mapper) {
			// The mapper runs once per element, in index order, and the results go into a new
			// array.
			final Object[] mapped= new Object[this.elements.length];
			for (int index= 0; index < mapped.length; index++) {
				mapped[index]= mapper.apply(get(index));
			}
			return new ArrayImList<>(mapped);
		}
		
	}
	
}
