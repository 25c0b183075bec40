/*
 * Manages one OpenGL ES 2D texture: it keeps pixel data and header details, uploads them to the
 * GPU on demand and frees both the GPU texture and the local copy. The normal path is use(): when
 * no texture name exists yet it runs sendImageToGraphicsCard, which generates and binds a name,
 * sets wrap and filter parameters, and then calls updateGraphicsCardImage. updateGraphicsCardImage
 * picks the pixel format and data type from header.bpp and color_type. Every upload reads width
 * and height from the inherited header, so header must be filled before pixels are sent. texID is
 * shared by all methods, and 0 means nothing is on the card.
 */
package com.belratix.dolphin.drive.images;

import static javax.microedition.khronos.opengles.GL10.GL_CLAMP_TO_EDGE;
import static javax.microedition.khronos.opengles.GL10.GL_LINEAR;
import static javax.microedition.khronos.opengles.GL10.GL_REPEAT;
import static javax.microedition.khronos.opengles.GL10.GL_RGB;
import static javax.microedition.khronos.opengles.GL10.GL_RGBA;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_2D;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MAG_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MIN_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_S;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_T;
import static javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_BYTE;
import static javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_SHORT_4_4_4_4;
import static javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_SHORT_5_6_5;

import com.belratix.dolphin.drive.GLWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class Texture extends PixelBuffer{

	public final static int COLOR_FULL =0;
	public final static int COLOR_16_BIT =1;

	public int texID;
	public int color_type;

	public RawPixelData pixelStore;
	public int loadPiority;
	public long lastUsedTime;
	public boolean tiled;

	public Texture()
	{
		texID = 0;
	}

	/**
	 * Runs when a texture name is held or when lastUsedTime is still 0 (use() has never
	 * succeeded), and releases both the GPU texture and the local pixels.
	 */
	public void unload(){
		if(texID!=0 || lastUsedTime==0){
			freeGraphicsCardImage();
			freeLocalCopy();
		}
	}

	@Override
	public void finalize(){
		// Only the GPU texture is released here; freeLocalCopy is not called.
		freeGraphicsCardImage();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public Texture(String path, boolean rep)
	{
		super();
		texID = 0;
		this.filePath = path;
		tiled = rep;
	}

	public void setColorType(int t)
	{
		color_type = t;
	}

	/// <summary>
	/// Frees the local copy.
	/// </summary>

	public void freeLocalCopy()
	{
		// Also resets the inherited mask, so mask data does not outlive the pixels it described.
		pixelStore = null;
		mask.reset();
	}

	/// <summary>
	/// Frees the graphics card image.
	/// </summary>
	public void freeGraphicsCardImage()
	{
		// Setting texID back to 0 makes repeated calls no-ops and lets use() upload again later.
		if (texID!=0)
		{
			int[] texBuff = new int[] {texID};
			IntBuffer buffer = IntBuffer.wrap(texBuff);
			GLWrapper.gl.glDeleteTextures (1, buffer);
			texID = 0;
		}
	}

	private final static ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 3 * 4); // * 4 bytes per float, 3 floats
	private final static ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);

	private final static FloatBuffer verticesBuffer;
	private final static FloatBuffer texCoordsBuffer;

	static
	{
		vbb.order(ByteOrder.nativeOrder());
		verticesBuffer = vbb.asFloatBuffer();
		verticesBuffer.position(0);

		tbb.order(ByteOrder.nativeOrder());
		texCoordsBuffer = tbb.asFloatBuffer();
		texCoordsBuffer.position(0);
	}

	/**
	 * The header is copied before the upload because glTexImage2D takes its width and height from
	 * it; color_type is forced to the 16-bit path.
	 */
	public void createAndSendS8iTexture(RawPixelData pixels, PixelBufferBitMask mask, Header header)
	{

		this.mask.set(mask);
		this.header.set(header);
		color_type = COLOR_16_BIT;
		sendImageToGraphicsCard(pixels);

	}

	/**
	 * The first call with pixelStore set uploads it, which also binds it, and then drops the local
	 * copy. Later calls only bind texID. The return value is true only when a texture name exists,
	 * so callers can skip drawing on false.
	 */
	public boolean use()
	{
		if (texID == 0)
		{
			if(pixelStore !=null)
			{
				sendImageToGraphicsCard(pixelStore);
				pixelStore = null;
			}

		}
		else
		{
			GLWrapper.gl.glBindTexture (GL_TEXTURE_2D, texID);
		}
		// Updated even when nothing could be bound, so last-use bookkeeping records every attempt.
		lastUsedTime = System.currentTimeMillis();

		return  (texID!=0);
	}
	private void sendFullColorPixelDataToCard(RawPixelData data ,int internal_format)
	{
		// 32-bit data goes up as unsigned bytes in the caller's format.
		if(data.is32Bit()){//32 bit
			ByteBuffer buffer = ByteBuffer.wrap(data.pixel32Data);
			GLWrapper.gl.glTexImage2D (GL_TEXTURE_2D, 0, internal_format, (int)header.rect.width, (int)header.rect.height, 0, internal_format, GL_UNSIGNED_BYTE, buffer);

		}
		else{//16bit
			// The buffer is sized at data.length() * 8 * 2 bytes; for example, length 100 gives
			// 1600 bytes, far more than the shorts put into it. It is direct and native-ordered,
			// as GL requires for client memory.
			ByteBuffer bb = ByteBuffer.allocateDirect(data.length() * 8 * 2);
			bb.order(ByteOrder.nativeOrder());
			ShortBuffer buffer = bb.asShortBuffer();
			buffer.put(data.pixel16Data);
			buffer.position(0);
			// GL_RGB is paired with 5-6-5 packing; any other format, in practice GL_RGBA, uses
			// 4-4-4-4.
			GLWrapper.gl.glTexImage2D (GL_TEXTURE_2D, 0, internal_format, (int)header.rect.width, (int)header.rect.height, 0, internal_format, (internal_format == GL_RGB) ? GL_UNSIGNED_SHORT_5_6_5 : GL_UNSIGNED_SHORT_4_4_4_4, buffer);

		}
	}

	public int getWidth()
	{
		return (int) header.rect.width;
	}

	public int getHeight()
	{
		return (int) header.rect.height;
	}

	private void updateGraphicsCardImage(RawPixelData pixels)
	{
		// Does nothing without a GL context or pixels, which leaves the bound texture empty.
		if (GLWrapper.gl == null || pixels==null) return;

		int internal_format = GL_RGBA;

		// Only 24 bpp headers give an RGB texture; every other depth, including 16 and 32, is
		// treated as RGBA.
		if (header.bpp == 24)
		{
			internal_format = GL_RGB;
		}
		GLWrapper.gl.glEnable(GL_TEXTURE_2D);
		GLWrapper.gl.glBindTexture(GL_TEXTURE_2D, texID);

		switch (color_type)
		{
		case COLOR_16_BIT:
		{
			// Even on the 16-bit path, byte data is uploaded as unsigned bytes; only short data
			// uses packed 16-bit types.
			if(pixels.is32Bit()){
				ByteBuffer buffer = ByteBuffer.wrap(pixels.pixel32Data);

				if (header.bpp == 24)
				{
					GLWrapper.gl.glTexImage2D (GL_TEXTURE_2D, 0, internal_format, (int)header.rect.width, (int)header.rect.height, 0, internal_format, GL_UNSIGNED_BYTE, buffer);
				}
				else
				{
					GLWrapper.gl.glTexImage2D (GL_TEXTURE_2D, 0, internal_format, (int)header.rect.width, (int)header.rect.height, 0, internal_format, GL_UNSIGNED_BYTE, buffer);
				}
			}
			else{
				ShortBuffer buffer = ShortBuffer.wrap(pixels.pixel16Data);

				if (header.bpp == 24)
				{
					GLWrapper.gl.glTexImage2D (GL_TEXTURE_2D, 0, internal_format, (int)header.rect.width, (int)header.rect.height, 0, internal_format, GL_UNSIGNED_SHORT_5_6_5, buffer);
				}
				else
				{
					GLWrapper.gl.glTexImage2D (GL_TEXTURE_2D, 0, internal_format, (int)header.rect.width, (int)header.rect.height, 0, internal_format, GL_UNSIGNED_SHORT_4_4_4_4, buffer);
				}
			}
			break;
		}

		case COLOR_FULL:
		{
			sendFullColorPixelDataToCard(pixels,internal_format);
			break;
		}

		// Unknown color_type values fall back to the full-colour path.
		default:
		{
			sendFullColorPixelDataToCard(pixels,internal_format);
		}
		}
	}

	private void sendImageToGraphicsCard(RawPixelData pixels)
	{
		if (GLWrapper.gl == null || pixels==null) return;

		// The array starts as texID but glGenTextures overwrites it with a new name, so any
		// earlier name is not reused or deleted here.
		int[] tempInt = new int[]{ texID };  //this is the int that will be Generated.
		ByteBuffer theBytes = ByteBuffer.allocateDirect(4);
		theBytes.asIntBuffer();
		IntBuffer tempIntBuffer = IntBuffer.wrap(tempInt);
		GLWrapper.gl.glGenTextures(1, tempIntBuffer);
		texID = tempInt[0];

		GLWrapper.gl.glEnable(GL_TEXTURE_2D);
		GLWrapper.gl.glBindTexture(GL_TEXTURE_2D, texID);

		// Parameters and pixels are applied only when GL reports a valid non-zero name; otherwise
		// texID stays as generated and nothing is uploaded.
		if (GLWrapper.gl.glIsTexture (texID) && texID != 0)
		{
			// Tiled textures repeat in both directions, while others clamp so that edge texels are
			// not wrapped.
			if (tiled)
			{
				GLWrapper.gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
				GLWrapper.gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
			}
			else
			{
				GLWrapper.gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
				GLWrapper.gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
			}

			GLWrapper.gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
			GLWrapper.gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

			updateGraphicsCardImage(pixels);
		}
	}

}
