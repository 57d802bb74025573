/*
 * Checked exception carrying a detail message and, through the second constructor, a cause.
 */
package unnamed;

public class ProcessingException extends Exception {

	public ProcessingException(String detailMessage) {
		super(detailMessage);
	}
	
	public ProcessingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
