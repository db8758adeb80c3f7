/*
 * Keeps the app's open activities in the order they were pushed, behind a read-write lock. Other
 * code uses it to find the newest activity, to check whether an activity class is open, or to
 * finish them all. Push adds to the end of the list and getTopActivity reads the last element. Pop
 * removes the given instance wherever it sits, so "top" means the most recently pushed activity
 * that is still present.
 */
package com.jalmelin.anhaodoctor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class ActivtiyStack {
	
	private List<Activity> stack;
	private ReentrantReadWriteLock lock;
	
	public ActivtiyStack() {
		stack = new ArrayList<Activity>();
		lock = new ReentrantReadWriteLock();
	}

	public void clear() {
		if (stack.size() == 0) {
			return;
		}
		lock.writeLock().lock();
		// Takes each activity off the front and finishes it until the list is empty, so the oldest
		// activity is finished first.
		while (stack.size() > 0) {
			Activity activity = stack.get(0);
			stack.remove(activity);
			activity.finish();
		}
		lock.writeLock().unlock();
	}
	
	public int push(Activity activity) {
		lock.writeLock().lock();
		stack.add(activity);
		lock.writeLock().unlock();
		return stack.size();
	}
	
	public int pop(Activity activity) {
		if (stack.size() == 0) {
			return 0;
		}
		lock.writeLock().lock();
		stack.remove(activity);
		lock.writeLock().unlock();
		return stack.size();
	}
	
	public synchronized boolean containsActivity(Class<? extends Activity> clazz) {
		lock.readLock().lock();
		boolean bInActivity = false;
		Iterator<Activity> iter = stack.iterator();
		while (iter.hasNext()) {
			Activity activity = iter.next();
			// Compares exact class names, so an instance of a subclass of clazz does not count as
			// a match.
			if (activity.getClass().getName().equals(clazz.getName())) {
				bInActivity = true;
				break;
			}
		}
		lock.readLock().unlock();
		return bInActivity;
	}
	
	public Activity getTopActivity() {
		if (stack.size() == 0) {
			return null;
		}
		Activity activity;
		lock.writeLock().lock();
		activity = stack.size() == 0 ? null : stack.get(stack.size() - 1);
		lock.writeLock().unlock();
		return activity;
	}
}
