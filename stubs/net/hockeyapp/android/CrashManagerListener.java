package net.hockeyapp.android;

/**
 * Stand-in for HockeyApp's CrashManagerListener: what the app tells the crash manager.
 */
public abstract class CrashManagerListener {
	public String getUserID() {
		return null;
	}

	public boolean shouldAutoUploadCrashes() {
		return false;
	}
}
