/*
 * Writes objects to streams or files and reads them back with Java's built-in object
 * serialization. The file methods open a buffered file stream and pass it to the matching stream
 * method. Failures are caught here, not passed to the caller, so a failed read gives null.
 */
package com.belratix.base.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializationHelper {

	public static void serializeObject(Object obj, OutputStream ostream)
	{
		try {
			ObjectOutput out = new ObjectOutputStream(ostream);
			out.writeObject(obj);
			out.close();
		} catch (IOException ioexc) {
		}
	}
	
	public static Object deserializeObject(InputStream istream) 
	{
		// Stays null if the stream header or object data cannot be read or the stored class is not
		// found; it is also null if null was serialized, so callers cannot tell the two apart.
		Object result = null;
		
		try {
			ObjectInputStream in = new ObjectInputStream(istream);
			result = in.readObject();
			in.close();
		} catch (ClassNotFoundException cnfe) {
		} catch (IOException ioexc) {
		}
		
		return result;
	}
	
	public static void serializeObjectToFile(Object obj, String filename)
	{
		OutputStream out = null;
		
		try {
			out = new BufferedOutputStream(new FileOutputStream(filename));
			serializeObject(obj, out);
		} catch (Exception exc) {
		} finally {
			// Closing here also releases the file when serializeObject fails before it can close
			// the stream itself.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception anyExc) {
			}
		}
	}
	
	public static Object deserializeObjectFromFile(String filename)
	{
		InputStream in = null;
		// Null when the file cannot be opened or its content cannot be deserialized.
		Object result = null;
		
		try {
			in = new BufferedInputStream(new FileInputStream(filename));
			result = deserializeObject(in);
		} catch (Exception exc) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception anyExc) {
			}
		}
		
		return result;
	}
	
}
