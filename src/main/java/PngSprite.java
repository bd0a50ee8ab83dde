import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frames are rebuilt as paletted PNGs from one blob, with the palette stored once for all
 * frames.
 */
public class PngSprite {

	// CONFIG ///////////////////////////////////////////////////////////////////
	
	/** 
	 * loaded
	 */
	private Image frames[];
	
	/** 
	 * sprite data
	 */
	byte  data[];
	
	/** 
	 * frame Count
	 */
	byte  frameCount;
	
	private byte mode;
	
	private byte lastFrame;
	
	private Image tempImage;
	
	private byte tempFrame[];
	
	
    /**
     * FLYWEIGHT keeps the last frame's PNG bytes, FLYWEIGHT2 its decoded image, LOADALL every
     * frame once loadAll runs.
     */
    public static final int MODE_FLYWEIGHT  = 1;
    public static final int MODE_FLYWEIGHT2 = 2;
    public static final int MODE_LOADALL    = 3;
	
	/**
	 * constructor
	 * 
	 * @param is
	 * @throws Exception
	 */
	public PngSprite( DataInputStream is, int m ) throws Exception{

		mode = (byte)m;
		
		data = readStream( is );

		lastFrame = -1;
		
		if( mode == MODE_LOADALL ){
			frames = new Image[ data[0] ];
		}
		
		frameCount = data[0];
	}


	void loadFrame( byte index ) throws Exception {
		
		byte f[] = buildPng( index );
		
		frames[ index ] = Image.createImage( f, 0, f.length );
	}
	
	void loadAll() throws Exception{

		for( byte i=0; i<frameCount; ++i ){
			loadFrame( i );
		}
		
	}

			
	/**
	 * png header
	 */
	private static final byte pngHeader[] = new byte[]{
		(byte)0x89, //10001001 // non ascii
		0x50, 		// P
		0x4e,  		// N
		0x47,   	// G
		0x0d, 		// dos EOL
		0x0a, 		// dos EOL
		0x1a,  		// dos EOF
		0x0a,  		// ux EOL
		0x00, 		// len
		0x00, 		// 
		0x00, 		//
		0x0d, 		// len = 13
		0x49, 		// I
		0x48, 		// H
		0x44, 		// D
		0x52, 		// R
		0x00, 		// width 
		0x00, 		// width 
		0x00, 		// width
		0x1e, 		// width, last byte   30 
		0x00, 		// height
		0x00, 		// height
		0x00, 		// height
		0x10, 		// height, last byte	  16
		0x08, 		// bit depth
		0x03, 		// color type
		0x00, 		// 	compression method
		0x00, 		// filter method  
		0x00,		// 	interlace method
	};
	
	/**
	 * png trailer
	 */
	private static final byte pngTrailer[] = new byte []{
		(byte)0x00,		//
		(byte)0x00,		//
		(byte)0x00,		//
		(byte)0x00,		//
		(byte)0x49,		// I
		(byte)0x45,		// E
		(byte)0x4e,		// N
		(byte)0x44,		// D
		(byte)0xae,		//
		(byte)0x42,		//
		(byte)0x60,		//
		(byte)0x82,		//
	};

	/**
	 * Record i starts at 1+12*i: width, height, 2-byte data offset, 2-byte data length, x and y
	 * shift, 4-byte IHDR CRC.
	 */
	final byte[] buildPng( byte index ) throws Exception{

		// length
		int paletteLength = ( (data[ 12*frameCount +1 ]&0xff) << 8 ) + (data[ 12*frameCount +2 ]&0xff);
		// Palette and index bytes are copied verbatim, so they must already be complete PNG
		// chunks.
		int indexLength = ( (data[ 12*index+5 ]&0xff) << 8 ) + (data[ 12*index+6 ]&0xff);
		
		// Size is 29 header + 4 CRC + paletteLength + indexLength + 12 trailer; 40 and 100 give
		// 185.
		byte[] png = new byte[ 
		                   pngHeader.length
		                 + 4
		                + paletteLength // pal
		                + indexLength // index
		                + pngTrailer.length
		         		   ];
		
		
		// copy png header
		System.arraycopy( pngHeader, 0, png, 0, pngHeader.length );
		
		// copy IHDR chunk crc
		System.arraycopy( data, 9 + 12 * index, png, pngHeader.length, 4 ); 

		// copy pallete 
		System.arraycopy( data, 12*frameCount + 3, png, pngHeader.length + 4, paletteLength );

		// index data
		System.arraycopy( data, (( (data[ 12*index+3 ]&0xff) << 8 ) + (data[ 12*index+4 ]&0xff)), png, pngHeader.length + 4 + paletteLength, indexLength );

        // trailer
        System.arraycopy( pngTrailer, 0, png, pngHeader.length + 4 + paletteLength + indexLength, pngTrailer.length );
		
		// width
		png[ 19 ] = data[ 1 + 12 * index ];
		
		// height
		png[ 23 ] = data[ 2 + 12 * index ];
		
		// Only the low bytes of width and height were patched, so frames are at most 255 pixels.
		return png;
	}

	/**
	 * drawFrame - draws a frame at the given position
	 * 
	 * @param g
	 * @param frame
	 * @param x
	 * @param y
	 * @param anchor
	 * @throws Exception
	 */
	final void drawFrame( Graphics g, int frame, int x, int y, int anchor ) throws Exception{

		if( frame >= data[ 0 ] ) return; 

		// In LOADALL before loadAll runs, each draw still rebuilds and decodes the PNG.
		if( mode == MODE_LOADALL && frames[ frame ] != null ){
			
			// Shifts are signed bytes, so they range from -128 to 127.
			g.drawImage( frames[ frame ], x + data[ 7+12*frame ], y + data[ 8+12*frame ], anchor );
			return;
		}
		
		if( lastFrame != frame || ( mode != MODE_FLYWEIGHT && mode != MODE_FLYWEIGHT2 ) ){
			tempFrame = buildPng( (byte) frame );
		}
		
		// the image is reused only in MODE_FLYWEIGHT2 for the same frame
		if( lastFrame != frame || ( mode != MODE_FLYWEIGHT2 )  ){
			// The old image is dropped and collected first to lower peak memory while decoding.
			tempImage = null;
			System.gc();
			
			tempImage = Image.createImage( tempFrame, 0, tempFrame.length );
		}
		
		g.drawImage( tempImage, x + data[ 7+12*frame ], y + data[ 8+12*frame ], anchor );
		
		// set image as last drawn
		lastFrame = (byte) frame;
		
		// frame data is kept only in MODE_FLYWEIGHT, the image only in MODE_FLYWEIGHT2
		if( mode != MODE_FLYWEIGHT ) tempFrame = null;
		if( mode != MODE_FLYWEIGHT2 ) tempImage = null;
	}
	
	private static final byte[] readStream(DataInputStream _is) throws IOException {
		byte[] buff = new byte[1024];
		byte[] temp = null;
		int readBytes = 0;
		int pos = 0;
		while ( (readBytes=_is.read(buff,pos,buff.length-pos)) != -1 ) {
			pos += readBytes;
			// Growing by 1024 when full keeps read from being asked for zero bytes.
			if(pos == buff.length) {
				temp = new byte[buff.length +1024];
				System.arraycopy( buff, 0, temp, 0, pos );
				buff = temp;
				temp = null;
			}
		}
		temp = new byte[pos];
		System.arraycopy( buff, 0, temp, 0, pos );
		// The stream is closed here and cannot be reused.
		_is.close();
		return temp;
	}
		
}
