// Stand-in for the maker's native library "s8": the Java side that stubs/native/s8.c hands each native on to.
// Texture keys, paths and load states with a deflated, trimmable data cache; the bitmap cache with its trim and
// memory count; reads from the apk and from downloaded zip files; a deterministic request hash; JSON parsing
// through the project's own JsonParserJackson (the Java twin of the Yajl parser, with the same rules).
package stub.s8;

import android.graphics.Bitmap;

import com.belratix.base.JsonParserJackson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class S8Natives {
	// TextureManager's states
	static final int TextureDataPathNotSet = 1;
	static final int TextureDataNotLoaded = 2;
	static final int TextureDataLoadError = 3;
	static final int TextureDataLoaded = 4;

	static class TextureRecord {
		String path;
		boolean bundled;
		int state = TextureDataPathNotSet;
		byte[] data;
		int size;
		boolean deflated;
		boolean inGPU;
		long lastUsed;
	}

	private static String apkFile;
	private static final Map<String, Integer> texKeys = new HashMap<String, Integer>();
	private static final Map<Integer, TextureRecord> textures = new HashMap<Integer, TextureRecord>();
	private static boolean shouldDeflate;
	private static float gpuCacheTimeout = 15f;
	private static final LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);

	public static synchronized void setApkFile(String path) {
		apkFile = path;
	}

	public static synchronized int getTexKey(String file) {
		Integer key = texKeys.get(file);
		if (key == null) {
			key = texKeys.size() + 1;
			texKeys.put(file, key);
		}
		return key;
	}

	/** True when the texture is new, so the caller loads it. */
	public static synchronized boolean createTexture(String file) {
		int key = getTexKey(file);
		if (textures.containsKey(key)) {
			return false;
		}
		textures.put(key, new TextureRecord());
		return true;
	}

	public static synchronized void setTexturePath(int key, String path, boolean bundled) {
		TextureRecord texture = textures.get(key);
		if (texture == null) {
			return;
		}
		texture.path = path;
		texture.bundled = bundled;
		load(texture);
	}

	private static void load(TextureRecord texture) {
		byte[] data = null;
		if (texture.path != null) {
			data = texture.bundled ? readApkEntry("assets/" + texture.path) : readFile(texture.path);
		}
		texture.data = data;
		texture.size = data == null ? 0 : data.length;
		texture.deflated = false;
		texture.state = data == null ? TextureDataLoadError : TextureDataLoaded;
	}

	/** Binds the texture: false while its data isn't loaded. */
	public static synchronized boolean useTexture(int key) {
		TextureRecord texture = textures.get(key);
		if (texture == null) {
			return false;
		}
		if (texture.state == TextureDataNotLoaded) {
			load(texture);
		}
		if (texture.state != TextureDataLoaded) {
			return false;
		}
		if (texture.deflated) {
			texture.data = inflate(texture.data, texture.size);
			texture.deflated = false;
		}
		texture.inGPU = true;
		texture.lastUsed = System.currentTimeMillis();
		return true;
	}

	/** Whether (u,v) hits the texture: the stand-in keeps no decoded pixels, so a loaded texture is opaque everywhere. */
	public static synchronized boolean getTextureUVPixelMask(int key, float u, float v) {
		TextureRecord texture = textures.get(key);
		return texture != null && texture.state == TextureDataLoaded && u >= 0 && u <= 1 && v >= 0 && v <= 1;
	}

	public static synchronized void releaseAllTextures() {
		for (TextureRecord texture : textures.values()) {
			texture.inGPU = false;
		}
	}

	public static synchronized void releaseUnusedTexture() {
		long oldest = System.currentTimeMillis() - (long) (gpuCacheTimeout * 1000);
		for (TextureRecord texture : textures.values()) {
			if (texture.inGPU && texture.lastUsed < oldest) {
				texture.inGPU = false;
			}
		}
	}

	public static synchronized void setTextureGPUCacheTimeout(float timeout) {
		gpuCacheTimeout = timeout;
	}

	public static synchronized void setShouldDeflateCache(boolean deflate) {
		shouldDeflate = deflate;
	}

	/** Deflates the cached data of the textures that aren't in the GPU. */
	public static synchronized void deflateTextures() {
		if (!shouldDeflate) {
			return;
		}
		for (TextureRecord texture : textures.values()) {
			if (texture.data != null && !texture.deflated && !texture.inGPU) {
				Deflater deflater = new Deflater(Deflater.BEST_SPEED);
				deflater.setInput(texture.data);
				deflater.finish();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				while (!deflater.finished()) {
					out.write(buffer, 0, deflater.deflate(buffer));
				}
				deflater.end();
				texture.data = out.toByteArray();
				texture.deflated = true;
			}
		}
	}

	private static byte[] inflate(byte[] data, int size) {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		byte[] result = new byte[size];
		try {
			int n = 0;
			while (n < size && !inflater.finished()) {
				n += inflater.inflate(result, n, size - n);
			}
		} catch (java.util.zip.DataFormatException e) {
			result = null;
		}
		inflater.end();
		return result;
	}

	public static synchronized int textureMemoryUsed() {
		int used = 0;
		for (TextureRecord texture : textures.values()) {
			if (texture.data != null) {
				used += texture.data.length;
			}
		}
		return used;
	}

	/** Frees the data of the least recently used textures outside the GPU until memoryUsage bytes are freed; they reload on use. */
	public static synchronized long trimTextureCache(long memoryUsage) {
		ArrayList<TextureRecord> candidates = new ArrayList<TextureRecord>();
		for (TextureRecord texture : textures.values()) {
			if (texture.data != null && !texture.inGPU) {
				candidates.add(texture);
			}
		}
		candidates.sort((a, b) -> Long.compare(a.lastUsed, b.lastUsed));
		long freed = 0;
		for (TextureRecord texture : candidates) {
			if (freed >= memoryUsage) {
				break;
			}
			freed += texture.data.length;
			texture.data = null;
			texture.state = TextureDataNotLoaded;
		}
		return freed;
	}

	public static synchronized void addBitmap(String name, Object bitmap) {
		bitmaps.put(name, (Bitmap) bitmap);
	}

	public static synchronized Object getBitmap(String name) {
		return bitmaps.get(name);
	}

	public static synchronized void clearBitmapCache() {
		bitmaps.clear();
	}

	public static synchronized void clearDataCache() {
		for (TextureRecord texture : textures.values()) {
			if (!texture.inGPU && texture.data != null) {
				texture.data = null;
				texture.state = TextureDataNotLoaded;
			}
		}
	}

	public static synchronized long memUsage() {
		long used = 0;
		for (Bitmap bitmap : bitmaps.values()) {
			used += (long) bitmap.getRowBytes() * bitmap.getHeight();
		}
		return used;
	}

	/** Drops the least recently used bitmaps until minFreed bytes are freed; answers the bytes freed. */
	public static synchronized long trimBitmaps(long minFreed) {
		long freed = 0;
		java.util.Iterator<Bitmap> it = bitmaps.values().iterator();
		while (freed < minFreed && it.hasNext()) {
			Bitmap bitmap = it.next();
			freed += (long) bitmap.getRowBytes() * bitmap.getHeight();
			it.remove();
		}
		return freed;
	}

	public static byte[] readApkEntry(String name) {
		String apk;
		synchronized (S8Natives.class) {
			apk = apkFile;
		}
		return apk == null ? null : readZipEntry(apk, name);
	}

	public static byte[] readZipEntry(String zipFile, String name) {
		if (zipFile == null || name == null || !new File(zipFile).isFile()) {
			return null;
		}
		try (ZipFile zip = new ZipFile(zipFile)) {
			ZipEntry entry = zip.getEntry(name);
			if (entry == null) {
				return null;
			}
			try (InputStream in = zip.getInputStream(entry)) {
				return in.readAllBytes();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** A downloaded file of the cache (DownloadManager saves the bytes as they came): its zip entry, else the file itself. */
	public static byte[] readCacheData(String cacheFile, String name) {
		byte[] data = readZipEntry(cacheFile, name);
		return data != null || cacheFile == null ? data : readFile(cacheFile);
	}

	private static byte[] readFile(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/** The request hash: SHA-1 over the session token, method, parameters and context. */
	public static String calculateHash(String sessionToken, String method, String params, String ctx) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			for (String part : new String[] { sessionToken, method, params, ctx }) {
				digest.update((part == null ? "" : part).getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static Object parse(String json) {
		return json == null ? null : JsonParserJackson.instance().parse(json);
	}

	public static Object parseFromFile(String fileName) {
		byte[] data = readFile(fileName);
		return data == null ? null : parse(new String(data, StandardCharsets.UTF_8));
	}
}
