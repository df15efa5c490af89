/*
 * Keeps a fixed number of bitmap slots, each first filled with a scaled loading image, and lets
 * callers replace slots by index and read them through a read-only list view. Registered observers
 * hear of a change only when the last slot is written. Clearing the observers also sets every slot
 * to null.
 */
package com.alvotro.utl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alvotro.cavu3.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SnapshotSet implements ObservableSnapshotSet
{
	private Set<SnapshotSetChangeObserver> observers = new HashSet<SnapshotSetChangeObserver>();
	private List<Bitmap> val;
	private List<Bitmap> view;
	
	//Fill every slot with a scaled "loading" image until the real snapshots are set.
	public SnapshotSet(int numberSnapshots, Context context)
	{
		val = new ArrayList<Bitmap>();
		Bitmap loadingImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
		// Scales the loading image to 140 pixels high and keeps its aspect ratio with integer
		// math; for example, a 200 by 100 image becomes 280 by 140.
		Bitmap scaledLoadingImg = Bitmap.createScaledBitmap(loadingImg, 140*loadingImg.getWidth()/loadingImg.getHeight(), 140, false);
		for(int nrBmap = 0; nrBmap < numberSnapshots; nrBmap++)
		{
			val.add(scaledLoadingImg);
		}
		// The view reflects later writes to val, so setBitmap changes show through getList without
		// rebuilding it.
		view = Collections.unmodifiableList(val);

	}

	public synchronized List<Bitmap> getList() 
	{ 
		return view; 
	}
	
	public synchronized Bitmap getElement(int index)
	{
		return view.get(index);
	}

	//Store the snapshot; observers are notified once the last slot is set.
	public void setBitmap(Bitmap bmp, int index) 
	{ 
		synchronized (this)
		{
			val.set(index, bmp);
		}
		// Only a write to the final index notifies observers, such as index 3 when there are 4
		// slots; writes to other indexes notify nobody, whatever order they come in.
		if(index == val.size() - 1)
		{
			synchronized (observers)
			{
				for (SnapshotSetChangeObserver observer : observers)
				{
					observer.onSnapshotSetChange();
				}
			}
		}
	}

	@Override
	public void addSnapshotSetObserver(SnapshotSetChangeObserver observer) 
	{
		synchronized (observers)
		{
			observers.add(observer);
		}
	}

	@Override
	public void removeSnapshotSetObserver(SnapshotSetChangeObserver observer) 
	{
		synchronized (observers)
		{
			observers.remove(observer);
		}
	}
	
	@Override
	public void clearSnapshotSetObservers()
	{
		synchronized (observers)
		{
			observers.clear();
		}
		synchronized (this)
		{
			for(int index = 0; index < val.size(); index++)
			{
				val.set(index, null);
			}
		}
	}
}
