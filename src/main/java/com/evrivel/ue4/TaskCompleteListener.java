/*
 * Play services task listener that writes a debug log entry when the task completes; neither the
 * task result nor the stored login is read.
 */
package com.evrivel.ue4;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import strings.StringTable;

class TaskCompleteListener implements OnCompleteListener {
	final FirebaseGoogleLogin login;

	TaskCompleteListener(final FirebaseGoogleLogin login) {
		this.login = login;
	}

	@Override
	public void onComplete(Task task) {
		Log.d(StringTable.get(28919), StringTable.get(28920));
	}
}
