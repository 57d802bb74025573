/*
 * Shared constants: a Placeholder built with 0 and a zero-length int array.
 */
package unnamed;

public abstract class EmptyArrays {
	
	public static final Placeholder placeholder = new Placeholder(0);
	
	public static final int[] emptyIntArray = new int[0];
	
	/**
	 * Returns the same shared instance on every call.
	 */
	public static final int[] getEmptyIntArray() {
		return emptyIntArray;
	}
	

}
