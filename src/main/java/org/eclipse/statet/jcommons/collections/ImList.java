package org.eclipse.statet.jcommons.collections;

import java.util.List;
import java.util.function.Function;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;


/**
 * An immutable list.
 */
@NonNullByDefault
public interface ImList<E> extends List<E> {
	
	
	/**
	 * Returns a list with the results of the mapper applied to each element, in the same order.
	 */
	<R> ImList<R> map(Function<? super E, ? extends R> mapper);
	
}
