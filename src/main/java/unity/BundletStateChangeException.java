package unity;

/**
 * Thrown by a Bundlet that cannot change to the state it was asked for.
 */
public class BundletStateChangeException extends Exception {
	public BundletStateChangeException() {
	}

	/**
	 * The message is what Bundlet passes on to MIDletStateChangeException.
	 */
	public BundletStateChangeException(String message) {
		super(message);
	}
}
