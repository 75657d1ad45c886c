package se.garleza.client;

/**
 * Told when the user asks to log in, and when a login is forgotten.
 */
public interface AccountStatusListener {
	/**
	 * Only a request to log in; nothing here says whether a login succeeded.
	 */
	void onAccountLogin();

	/**
	 * @param full true forgets every account mode's login, false only the current mode's.
	 */
	void onAccountLogout(boolean full);
}
