/**
 * Mutable holder with no behaviour: two int fields and two byte fields.
 */
public class FrameInfo {
	
	
	public int projectedX;

	/**
	 * Being a byte, this field only holds -128 to 127.
	 */
	public byte column;
	
	public byte row;
	
	public int projectedY;
}
