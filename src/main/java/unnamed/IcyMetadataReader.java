/*
 * Keeps the latest stream metadata entry, plus the last stream title and URL, in one lazily
 * created shared listener.
 */
package unnamed;

public class IcyMetadataReader implements MetadataListener {

	public static IcyMetadataReader instance;
		
	public IcyEntry currentEntry = null;
	public String streamTitle = null;
	public String streamUrl = null;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized IcyMetadataReader getInstance() {
		if (instance == null)
			instance = new IcyMetadataReader();		
		return instance;
	}

	public void reset() {
		currentEntry = null;
		streamTitle = null;
		streamUrl = null;		
	}
	
	@Override
	public void onMetadata(IcyMetadata metadata) {
		// The whole entry is kept for any key; a null key updates neither string. A matching key
		// has its value cast to String.
		currentEntry = metadata.getEntry();
		String key = currentEntry.getKey();
		if (key != null && key.equalsIgnoreCase("streamtitle"))
			streamTitle = (String)currentEntry.getValue();
		else if (key != null && key.equalsIgnoreCase("streamurl"))
			streamUrl = (String)currentEntry.getValue();
	}

}
