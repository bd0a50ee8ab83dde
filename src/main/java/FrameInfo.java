/**
 * Holds only public fields; nothing here checks their values.
 */
public class FrameInfo {
	
	
	public int offset;

	public byte flags;
	
	public byte type;
	
	public int size;
}
