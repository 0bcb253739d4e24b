/*
 * Runs the client listener loop directly on the main thread.
 */
package renmeRel;

import listeners.ClientListener;

public class APITester {

	public static void main(String[] argv) throws Exception {

		ClientListener clientListener = new ClientListener();
		clientListener.run();
	}
}
