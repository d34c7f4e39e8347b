package image;

/**
 * Listener used to notify when the cache is full
 */
public interface MemoryListener {
	/**
	 * Called after eviction when drawables in use still keep currSize above maxSize. Both values
	 * are in bytes.
	 */
	public void onMemoryExceeded(long maxSize, long currSize);
}
