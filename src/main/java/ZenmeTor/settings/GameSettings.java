/*
 * Groups static final flags, offsets and sentinel values.
 */
package ZenmeTor.settings;

public class GameSettings
{

	public static final int STATE_READY = 1;

	public static final boolean RETRY_ENABLED= false;
	
	public static final int BYTE_OFFSET = -6;
	
	/**
	 * Derived from BYTE_OFFSET, so -6 - 1 gives -7; changing BYTE_OFFSET shifts it too.
	 */
	public static final int NEW_OFFSET = BYTE_OFFSET-1;
	
	public static final int SENTINEL_FOR = -1;
	
	public static final int SENTINEL_DO = -1;
	
	public static final boolean INT_DISABLED = false;
	
	public static final boolean DEBUG_ENABLED = true;

}
