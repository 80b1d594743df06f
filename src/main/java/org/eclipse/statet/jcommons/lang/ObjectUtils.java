package org.eclipse.statet.jcommons.lang;

import java.util.Objects;


@NonNullByDefault
public final class ObjectUtils {
	
	
	public static boolean isNull(final @Nullable Object object) {
		return (object == null);
	}
	
	/**
	 * Returns the object, which must not be <code>null</code>.
	 * 
	 * @throws NullPointerException if the object is <code>null</code>
	 */
	public static <T> T nonNullAssert(final @Nullable T object) {
		return Objects.requireNonNull(object);
	}
	
	
	private ObjectUtils() {
	}
	
}
