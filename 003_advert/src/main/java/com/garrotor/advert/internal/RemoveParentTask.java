package com.garrotor.advert.internal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * <p>
 * Removes the given view from its parent view group
 * </p>
 * 
 * 
 */
public class RemoveParentTask implements Runnable {

	/**
	 * Stored parameter view
	 */
	private View view;

	/**
	 * <p>
	 * Create a new remove parent task with the given view
	 * </p>
	 * 
	 * @param view
	 *            the view to be removed
	 */
	public RemoveParentTask(View view) {
		this.view = view;
	}

	/**
	 * Implemented as a Runnable so it can be posted. It does nothing if the view has no parent or
	 * the parent is not a ViewGroup.
	 */
	@Override
	public void run() {
		ViewParent parent = this.view.getParent();
		if (null != parent && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(this.view);
		}
	}

}
