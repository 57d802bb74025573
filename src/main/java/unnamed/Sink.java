package unnamed;

/**
 * Base for destinations that {@link AudioBuffer} data is written to.
 */
public abstract class Sink implements AutoCloseable {
	public abstract void open();

	public abstract void flush();

	public abstract void write(final AudioBuffer container);

	/**
	 * Redeclared without throws, so callers need not catch the checked Exception of
	 * AutoCloseable.close.
	 */
	@Override
	public abstract void close();
}
