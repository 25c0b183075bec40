/*
 * Loads S8i images from app resources or the file system into raw pixel arrays plus a bit mask,
 * and keeps header data on format, bit depth and size. Both public readers open a JFile and hand
 * it to one synchronized parser, which reads a header, then pixels whose layout the header's
 * format byte selects, then the mask's size, dimensions and bytes. The parser fills the caller's
 * header and mask as side effects and returns the pixels, or null when the format is unknown or
 * the mask is bad.
 */
package com.belratix.dolphin.drive.images;

import android.util.Log;

import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.JFile;
import com.belratix.dolphin.drive.geometry.Rect;

public class PixelBuffer {

	/**
	 * Values of the header's file_format byte: 16-bit selects one short per pixel, 32-bit four
	 * bytes per pixel.
	 */
	public final static int	S8i_16_BIT		= 1;
	public final static int	S8i_32_BIT		= 2;
	
	/**
	 * These equal OpenGL's GL_RGB and GL_RGBA enum values.
	 */
	public final static int PB_RGB			= 0x1907;
	public final static int PB_RGBA			= 0x1908; 

	public PixelBufferBitMask mask;

	public PixelBufferBitMask getMask(){
		return mask;
	}
	

	public static class Header{
		int file_format;
		long size;
		long format;
		long bpp;
		Rect rect;

		public Header(){
			this.rect = new Rect();
		}

		public void set(Header other){
			if(other!=null)
			{
				file_format = other.file_format;
				size = other.size;
				format = other.format;
				bpp = other.bpp;
				rect.set(other.rect);
			}
		}

		/**
		 * Field order must match the file layout: format byte, int format, seven skipped bytes,
		 * int bpp, then four floats for the rect; size is not read here.
		 */
		void readFromJFile(JFile file){
			file_format = (int) file.readByte();
			format = file.readInt();
			// skip the seven bytes that follow the format
			file.readByte();
			file.readByte();
			file.readByte();
			file.readByte();
			file.readByte();
			file.readByte();
			file.readByte();
			bpp = file.readInt();

			rect.x = file.readFloat();
			rect.y = file.readFloat();
			rect.width = file.readFloat();
			rect.height = file.readFloat();          
		}

		void reset(){
			file_format = 0;
			size = 0;
			format = 0;
			bpp = 0;
			rect.x = 0.0f;
			rect.y = 0.0f;
			rect.width = 0.0f;
			rect.height = 0.0f;
		}
	}

	public Header header;	

	protected boolean unloadable = false;
	public boolean unloaded = false;
	public String filePath;
	
	/**
	 * Parsing is serialized on the class lock, and the mask is also locked while it is filled.
	 */
	private static synchronized RawPixelData readS8iFromFileStream(JFile file, PixelBufferBitMask mask, Header header)
	{		
		RawPixelData data = null;
		RawPixelData pdata = new RawPixelData();
		
		synchronized (mask) {
			if(file == null){
				return data;
			}
			header.readFromJFile(file);
			
			switch(header.file_format) {

			case S8i_16_BIT: {
				// Pixel count is width times height, truncated to ints; a 4x3 image gives 12
				// shorts here and 48 bytes in the 32-bit case.
				long s_size = (int)header.rect.width * (int)header.rect.height;
				pdata.pixel16Data = new short[(int)s_size];
				if(pdata!=null){
					file.readShorts(pdata.pixel16Data);
				}
				break;
			}

			case S8i_32_BIT: {
				long s_size = (int)header.rect.width * (int)header.rect.height;
				pdata.pixel32Data = new byte[(int) s_size*4];
				if(pdata!=null){
					file.readBytes(pdata.pixel32Data);
				}
				break;
			}
			default:
				pdata = null;
				break;
			}

			// Mask data follows the pixels and is read even when the format was unknown.
			mask.size = file.readInt();
			mask.width = file.readInt();
			mask.height = file.readInt();
			
			// A zero or negative mask dimension is logged and yields null.
			if(mask.width > 0 && mask.height > 0)
			{
				try
				{
					mask.create(mask.width, mask.height);
					// Reads mask.size bytes one at a time; any exception while creating or filling
					// the mask makes the method return null.
					for(int i=0; i<mask.size; i++){
						mask.mask[i] = file.readByte();
					}
				}
				catch(Exception e)
				{
					return data;
				}
			}
			else
			{
				Log.d("opengl","PixelBuffer.readS8iFromFileStream: " + "mask had a bad width or height! (" + file.path() + "[" + mask.width + ", " + mask.height + "])");
				return data;
			}		
		}
		
		file.close();
		data = pdata;		
		return data;
	}

	/// <summary>
	/// ReadS8is the raw pixel data from a S8i file. Image must freeLocalCopy the pixel data
	/// </summary>
	public static RawPixelData readS8iFromResource(String path, PixelBufferBitMask mask, Header header)
	{
		RawPixelData pdata = null;
		JFile file = new JFile();
		// Opens through the current game activity; if opening fails, null is returned without
		// parsing.
		if(file.openFromResource(path, CallCenter.getGameActivity()))
		{
			pdata = readS8iFromFileStream(file, mask, header);
		}
		return pdata;

	}

	/// <summary>
	/// ReadS8is the raw pixel data from a S8i file. Image must freeLocalCopy the pixel data
	/// </summary>
	public static RawPixelData readS8iFromFile(String path, PixelBufferBitMask mask, Header header)
	{
		RawPixelData pdata = null;
		JFile file = new JFile();
		if(file.openFromFile(path))
		{
			pdata = readS8iFromFileStream(file, mask, header);
		}
		return pdata;

	}

	public void setPixelFormat(int pbpp)
	{
		header.bpp = pbpp;
		// 32 bpp selects RGBA; any other depth, e.g. 16 or 24, falls back to RGB.
		switch(((int) header.bpp))
		{
		case 32:
			header.format = PB_RGBA;
			break;

		default:
			header.format = PB_RGB;
			break;
		}
	}

	public String getFilePath() {
		return filePath;
	}
	
	public PixelBuffer(){
		mask = new PixelBufferBitMask();
		header = new Header();
	}
}
