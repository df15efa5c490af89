package com.alvotro.utl;

/**
 * Observer of a SnapshotSet: onSnapshotSetChange is called once the last snapshot of the set is
 * stored.
 */
public interface SnapshotSetChangeObserver {
	public void onSnapshotSetChange();
}
