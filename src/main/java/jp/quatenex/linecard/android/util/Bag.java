package jp.quatenex.linecard.android.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Counts occurrences of each element: add and remove take one copy or nCopies, getCount reads the
 * current count, and uniqueSet gives each distinct element once.
 */
public interface Bag extends Collection {

	/**
	 * Add the specified object to this collection with count 1.
	 * 
	 * @param object
	 *            to be added with count 1.
	 * @return true if this bag changed as a result of the call
	 */
	@Override
	boolean add(Object object);

	/**
	 * Add the number of copies specified of the Object to this collection.
	 * 
	 * @param object
	 *            to be added
	 * @param nCopies
	 *            times
	 * @return true if this bag changed as a result of the call
	 */
	boolean add(Object object, int nCopies);

	/**
	 * Test if this bag contains all the elements of another collection.
	 * 
	 * @param collection
	 *            to be tested for membership.
	 */
	@Override
	public boolean containsAll(Collection collection);

	/**
	 * Return the set of distinct elements in this bag.
	 */
	public Set uniqueSet();

	@Override
	public boolean retainAll(Collection collection);

	@Override
	public boolean removeAll(Collection collection);

	/**
	 * Remove a single occurrence of the given object from this bag.
	 * 
	 * @param object
	 *            to be removed from this collection, if present.
	 */
	@Override
	public boolean remove(Object object);

	/**
	 * Remove the given number of occurrences of the object from this bag.
	 * 
	 * @param object
	 * @param nCopies
	 */
	boolean remove(Object object, int nCopies);

	/**
	 * Return the number of occurrences of the object in this bag.
	 * 
	 * @param object
	 */
	int getCount(Object object);

	@Override
	Iterator iterator();

	@Override
	int size();

}
