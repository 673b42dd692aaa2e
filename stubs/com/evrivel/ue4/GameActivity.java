/*
 * Stand-in for the game engine's Android activity, which is not part of this project. Get()
 * returns the running instance (set when it is created, cleared when it is destroyed);
 * OnInitGMEJnv() loads the voice engine (GME), and IsLoadGMELibrary() tells whether it is loaded.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.os.Bundle;

public class GameActivity extends Activity {

	private static GameActivity instance;
	private boolean gmeLoaded;

	public static GameActivity Get() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public boolean IsLoadGMELibrary() {
		return gmeLoaded;
	}

	public void OnInitGMEJnv() {
		gmeLoaded = true;
	}
}
