/*
 * Opens a local file, or one or more bundled assets read back to back as one stream, behind a
 * buffered DataInputStream, then reads little-endian ints, floats and shorts, raw bytes, or the
 * whole remaining content as text. One of the open methods must succeed before any read, and close
 * releases the stream and sets the reader back to null. Most read methods catch their exceptions
 * and return zero, an empty string, or leave the caller's buffer as it was, instead of throwing.
 */
package com.belratix.dolphin.drive;

import android.app.Activity;

import com.belratix.base.RootAppBase;
import com.belratix.base.util.DownloadManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class JFile {
	private String filePath;
	
	private DataInputStream realReader = null;
	
	public boolean openFromResource(String pathName_, Activity context_){
		filePath = pathName_;
		
		try {
			String fileName = extractFileName(pathName_);
			// Assets are found by prefix of the bare file name, so a resource split into several
			// assets is found as one name list.
			List<String> names = DownloadManager.instance().getBundleFilesWithPrefix(fileName);
			if (names.size() == 0) {
				return false;
			} else if (names.size() == 1) {
				// The path is still recorded in filePath even when no asset matches and false is
				// returned.
				openFromInputStream(RootAppBase.instance().getAssets().open(names.get(0)));
				return true;
			} else {
				// Multi-part resource: read all parts as one continuous stream
				Vector<InputStream> inputStreams = new Vector<InputStream>();
				// Parts are concatenated in the order the list returns them, so that order decides
				// the byte layout the reads see.
				for (String name : names) {
					inputStreams.add(RootAppBase.instance().getAssets().open(name));
				}
				Enumeration<InputStream> enu = inputStreams.elements();
				SequenceInputStream sis = new SequenceInputStream(enu);
				openFromInputStream(sis);
				
				return true;
			}
		} catch (IOException e) {
			return false;
		}
	}
	
	public String path() {
		return filePath;
	}
	
	/**
	 * Drops any query part, then any directory part: "data/level.bin?v=2" becomes "level.bin".
	 */
	private String extractFileName(String pathName_) {
		String ret = pathName_;
		int pos = ret.indexOf("?");
		if (pos >= 0) {
			ret = ret.substring(0, pos);
		}
		pos = ret.lastIndexOf("/");
		if (pos >= 0) {
			ret = ret.substring(pos + 1);
		}
		return ret;
	}
	
	public boolean openFromFile(String pathName_) {
		filePath = pathName_;
		File file = new File(pathName_);
		
		if ((file != null) && (file.exists()) && (file.canRead())) {
			try {
				openFromInputStream(new FileInputStream(file));
				return true;
			} catch (IOException e) { }
		}
		
		return false;
	}
	
	private void openFromInputStream(InputStream inStream_) {
		realReader = new DataInputStream(new BufferedInputStream(inStream_));
	}
	
	public void close() {
		if (realReader != null) {
			try {
				realReader.close();
			} catch (IOException e) { }
			realReader = null;
		}
	}
	
	public byte readByte() {
		byte retVal = 0;
		try {
			retVal = realReader.readByte();
		} catch(Exception e) { }
		return retVal;
	}
	
	public void skip(int skipAmount_) {
		try {
			realReader.skip(skipAmount_);
		} catch (Exception e) { }
	}
	
	public int readInt() {
		// Data is stored little-endian
		int retVal = 0;
		try {
			// DataInputStream reads big-endian, so the bytes are swapped: stored bytes 01 00 00 00
			// give 1.
			retVal = Integer.reverseBytes(realReader.readInt());
		} catch(Exception e) { }
		return retVal;
	}
	
	public float readFloat() {
		float f = 0.0f;
		try {
			// The float's bits are the little-endian int, so a failed read yields 0.0f.
			f = Float.intBitsToFloat(readInt());
		} catch(Exception e) { }
		return f;
	}
	
	public void readBytes(byte[] buffer_) {
		try {
			realReader.read(buffer_);
		} catch (Exception e) { }
	}
	
	public void readShorts(short[] buffer_) {
		try {
			byte[] bytes = new byte[buffer_.length * 2];
			realReader.read(bytes);
			
			// Each pair of bytes becomes one short, low byte first: 0x34 0x12 gives 0x1234.
			ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			ShortBuffer shortBuf = buf.asShortBuffer();
			shortBuf.get(buffer_);
		} catch (Exception e) { }
	}
	
	public String readObj(){
		String retVal;
		
		try {
			retVal = readFully();
		} catch (Exception e) {
			retVal = new String();
		}
		
		return retVal;
	}
	
	public String readFully() {
		String retVal = "";
		
		try {
	        StringBuffer doc = new StringBuffer();

				int i;
				while (true) {
					// Each byte maps to one char from 0 to 255, so multi-byte text encodings are
					// not decoded; the loop ends at end of stream.
					i = realReader.read();
					if(i==-1){
						break;
					}
					else{
						doc.append((char)i);
					}
				}
				retVal = doc.toString();
		} catch (IOException e) { }
		
		return retVal;
	}
	
	public void readFloats(float[] buffer_) {
		try {
			for (int i = 0; i < buffer_.length; i++) {
				buffer_[i] = readFloat();
			}
		} catch (Exception e) { }
	}
}
