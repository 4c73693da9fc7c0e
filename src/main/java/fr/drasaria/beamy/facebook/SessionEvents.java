/*
 * Keeps two process-wide listener lists and calls each registered listener, in the order added,
 * whenever one of the four notify methods runs. A listener added twice is called twice, and it
 * stays registered until it is removed.
 */
package fr.drasaria.beamy.facebook;

import java.util.ArrayList;

/**
 * Tells the screens that listen when a Facebook sign-in succeeds or fails and when a sign-out
 * begins and ends.
 */
public class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	/**
	 * Static, so a listener held here stays reachable until it is removed.
	 */
	private static final ArrayList<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
	private static final ArrayList<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		sLogoutListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		// Takes out only the first matching entry, so a listener added twice still remains once.
		sAuthListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		sLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		// Loops over a copy, so a listener can remove itself inside its callback without a
		// ConcurrentModificationException. A listener added during the loop is called only from
		// the next notification.
		for (AuthListener listener : new ArrayList<AuthListener>(sAuthListeners)) listener.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new ArrayList<AuthListener>(sAuthListeners)) listener.onAuthFail(error);
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : new ArrayList<LogoutListener>(sLogoutListeners)) listener.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : new ArrayList<LogoutListener>(sLogoutListeners)) listener.onLogoutFinish();
	}
}
