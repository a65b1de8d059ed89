package jp.quatenex.linecard.android.util;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtils {

	/**
	 * Returns a new collection with the elements of a that are not matched in b, in the order of
	 * a. Each element of b cancels one equal element of a, so a = [x, x, y] and b = [x] give
	 * [x, y]. Neither argument is changed.
	 */
	public static <E> Collection<E> subtract(Collection<E> a, Collection<?> b) {
		ArrayList<E> result = new ArrayList<E>(a);
		for (Object element : b) {
			result.remove(element);
		}
		return result;
	}
}
