/*
 * Checked exception that Run throws for fatal failures, keeping the underlying cause whenever one
 * is given.
 */
package torrito;

public class TorritoException extends Exception {

	private static final long serialVersionUID = 1L;

	public TorritoException() {
		super();
	}

	public TorritoException(String message) {
		super(message);
	}

	public TorritoException(Throwable cause) {
		super(cause);
	}

	public TorritoException(String message, Throwable cause) {
		super(message, cause);
	}

}
