package fr.drasaria.beamy.api;

/**
 * Told how far an upload has gone.
 */
public interface ProgressListener {

	/**
	 * Called on the sending thread each time a part of the request body has been written.
	 *
	 * @param num percentage of the request body sent so far, from 0 to 100
	 */
	public void transferred(int num);
}
