package com.alvotro.utl;

/**
 * Interface that has 3 methods: addSnapshotSetObserver, 
 * removeSnapshotSetObserver, clearSnapshotSetObservers for working with notification mechanics
 */
interface ObservableSnapshotSet {
	public void addSnapshotSetObserver(SnapshotSetChangeObserver observer);
	public void removeSnapshotSetObserver(SnapshotSetChangeObserver observer);
	/**
	 * Removes every registered SnapshotSetChangeObserver in one call.
	 */
	public void clearSnapshotSetObservers();
}
