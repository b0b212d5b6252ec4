/*
 * Callback contract the location tasks use to reach the screen that started them.
 */
package com.github.dorletia;

import android.app.Dialog;

/**
 * What the location tasks need from the screen that starts them; the screen must also be a
 * Context.
 */
public interface AsyncCaller {

	/**
	 * The dialog a task shows while it runs.
	 */
	Dialog getDialog();

	/**
	 * Receives the task's result with the request code the task was built with, so one screen can
	 * tell several tasks apart; LocationTest shows a task built without a code reporting 0.
	 */
	void onBackgroundTaskCompleted(int requestCode, Object result);
}
