/*
 * Stand-in for the maker's native library "s8" (libs8.so), which is closed code and can't be had.
 * It exports the JNI natives that the game declares and hands each on to stub.s8.S8Natives, the Java
 * side of this stand-in (stubs/java/stub/s8), which does the work: texture keys, paths and states,
 * the bitmap and data caches with their trim and memory counts, the apk path, the request hash,
 * and JSON parsing through the project's own JsonParserJackson.
 * Natives that nothing calls are left out.
 */
#include <jni.h>

static jclass natives(JNIEnv *env) {
	return (*env)->FindClass(env, "stub/s8/S8Natives");
}

static jmethodID staticMethod(JNIEnv *env, jclass cls, const char *name, const char *sig) {
	return (*env)->GetStaticMethodID(env, cls, name, sig);
}

#define CALL(kind, name, sig, ...) { \
	jclass cls = natives(env); \
	jmethodID m = cls ? staticMethod(env, cls, name, sig) : NULL; \
	if (!m) return 0; \
	return (*env)->CallStatic##kind##Method(env, cls, m, ##__VA_ARGS__); }

#define CALL_VOID(name, sig, ...) { \
	jclass cls = natives(env); \
	jmethodID m = cls ? staticMethod(env, cls, name, sig) : NULL; \
	if (m) (*env)->CallStaticVoidMethod(env, cls, m, ##__VA_ARGS__); }


/* com.belratix.dolphin.drive.TextureManager */
JNIEXPORT void JNICALL Java_com_belratix_dolphin_drive_TextureManager_initTextureManager(JNIEnv *env, jobject self)
	CALL_VOID("releaseAllTextures", "()V")
JNIEXPORT void JNICALL Java_com_belratix_dolphin_drive_TextureManager_releaseAllTextures(JNIEnv *env, jobject self)
	CALL_VOID("releaseAllTextures", "()V")
JNIEXPORT void JNICALL Java_com_belratix_dolphin_drive_TextureManager_setShouldDeflateCache(JNIEnv *env, jobject self, jboolean deflate)
	CALL_VOID("setShouldDeflateCache", "(Z)V", deflate)
JNIEXPORT void JNICALL Java_com_belratix_dolphin_drive_TextureManager_deflateTextures(JNIEnv *env, jobject self)
	CALL_VOID("deflateTextures", "()V")
JNIEXPORT void JNICALL Java_com_belratix_dolphin_drive_TextureManager_setTextureGPUCacheTimeout(JNIEnv *env, jobject self, jfloat timeout)
	CALL_VOID("setTextureGPUCacheTimeout", "(F)V", timeout)
JNIEXPORT void JNICALL Java_com_belratix_dolphin_drive_TextureManager_releaseUnusedTexture(JNIEnv *env, jobject self)
	CALL_VOID("releaseUnusedTexture", "()V")
JNIEXPORT jint JNICALL Java_com_belratix_dolphin_drive_TextureManager_getTexKey(JNIEnv *env, jobject self, jstring file)
	CALL(Int, "getTexKey", "(Ljava/lang/String;)I", file)
JNIEXPORT jboolean JNICALL Java_com_belratix_dolphin_drive_TextureManager_createTexture(JNIEnv *env, jobject self, jstring file)
	CALL(Boolean, "createTexture", "(Ljava/lang/String;)Z", file)
JNIEXPORT void JNICALL Java_com_belratix_dolphin_drive_TextureManager_setTexturePath(JNIEnv *env, jobject self, jint key, jstring path, jboolean bundled)
	CALL_VOID("setTexturePath", "(ILjava/lang/String;Z)V", key, path, bundled)
JNIEXPORT jboolean JNICALL Java_com_belratix_dolphin_drive_TextureManager_useTexture(JNIEnv *env, jobject self, jint key, jboolean showLoadingIcon)
	CALL(Boolean, "useTexture", "(I)Z", key)
JNIEXPORT jboolean JNICALL Java_com_belratix_dolphin_drive_TextureManager_getTextureUVPixelMask(JNIEnv *env, jobject self, jint key, jfloat u, jfloat v)
	CALL(Boolean, "getTextureUVPixelMask", "(IFF)Z", key, u, v)
JNIEXPORT jint JNICALL Java_com_belratix_dolphin_drive_TextureManager_memoryUsed(JNIEnv *env, jobject self)
	CALL(Int, "textureMemoryUsed", "()I")
JNIEXPORT jlong JNICALL Java_com_belratix_dolphin_drive_TextureManager_trimCache(JNIEnv *env, jobject self, jlong memory)
	CALL(Long, "trimTextureCache", "(J)J", memory)

/* com.belratix.base.util.S8Bitmap */
JNIEXPORT void JNICALL Java_com_belratix_base_util_S8Bitmap_init(JNIEnv *env, jclass self) {
}
JNIEXPORT void JNICALL Java_com_belratix_base_util_S8Bitmap_clearDataCache(JNIEnv *env, jclass self)
	CALL_VOID("clearDataCache", "()V")
JNIEXPORT void JNICALL Java_com_belratix_base_util_S8Bitmap_clearBitmapCache(JNIEnv *env, jclass self)
	CALL_VOID("clearBitmapCache", "()V")
JNIEXPORT jlong JNICALL Java_com_belratix_base_util_S8Bitmap_memUsage(JNIEnv *env, jclass self)
	CALL(Long, "memUsage", "()J")
JNIEXPORT void JNICALL Java_com_belratix_base_util_S8Bitmap_addBitmap(JNIEnv *env, jclass self, jstring name, jobject bitmap)
	CALL_VOID("addBitmap", "(Ljava/lang/String;Ljava/lang/Object;)V", name, bitmap)
JNIEXPORT jobject JNICALL Java_com_belratix_base_util_S8Bitmap_getBitmap(JNIEnv *env, jclass self, jstring name)
	CALL(Object, "getBitmap", "(Ljava/lang/String;)Ljava/lang/Object;", name)
JNIEXPORT jobject JNICALL Java_com_belratix_base_util_S8Bitmap_getResourceData(JNIEnv *env, jclass self, jstring resPath, jstring name)
	CALL(Object, "readApkEntry", "(Ljava/lang/String;)[B", resPath)
JNIEXPORT jobject JNICALL Java_com_belratix_base_util_S8Bitmap_getCacheData(JNIEnv *env, jclass self, jstring zip, jstring name)
	CALL(Object, "readCacheData", "(Ljava/lang/String;Ljava/lang/String;)[B", zip, name)
JNIEXPORT jlong JNICALL Java_com_belratix_base_util_S8Bitmap_trim(JNIEnv *env, jclass self, jlong minFreed)
	CALL(Long, "trimBitmaps", "(J)J", minFreed)

/* com.belratix.base.util.ResourceHelper */
JNIEXPORT void JNICALL Java_com_belratix_base_util_ResourceHelper_setApkFile(JNIEnv *env, jclass self, jstring path)
	CALL_VOID("setApkFile", "(Ljava/lang/String;)V", path)

/* com.belratix.base.StormApiBase */
JNIEXPORT jstring JNICALL Java_com_belratix_base_StormApiBase_calculateHash(JNIEnv *env, jclass self, jstring st, jstring method, jstring params, jstring ctx)
	CALL(Object, "calculateHash", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", st, method, params, ctx)

/* com.belratix.base.JsonParserYajl: the classes are registered on the Java side (AppConfig.nameClassMap), which JsonParserJackson reads itself */
JNIEXPORT void JNICALL Java_com_belratix_base_JsonParserYajl_nativeInit(JNIEnv *env, jclass self) {
}
JNIEXPORT void JNICALL Java_com_belratix_base_JsonParserYajl_addClassInfo(JNIEnv *env, jobject self, jstring name, jclass cls) {
}
JNIEXPORT void JNICALL Java_com_belratix_base_JsonParserYajl_addSetterInfo(JNIEnv *env, jobject self, jstring cls, jstring field, jstring method,
		jstring sig, jint type, jint genericType, jobjectArray enums) {
}
JNIEXPORT void JNICALL Java_com_belratix_base_JsonParserYajl_addFieldInfo(JNIEnv *env, jobject self, jstring cls, jstring field, jstring sig,
		jint type, jint genericType, jobjectArray enums) {
}
JNIEXPORT jobject JNICALL Java_com_belratix_base_JsonParserYajl_nativeParse(JNIEnv *env, jobject self, jstring json)
	CALL(Object, "parse", "(Ljava/lang/String;)Ljava/lang/Object;", json)
JNIEXPORT jobject JNICALL Java_com_belratix_base_JsonParserYajl_nativeParseFromFile(JNIEnv *env, jobject self, jstring file)
	CALL(Object, "parseFromFile", "(Ljava/lang/String;)Ljava/lang/Object;", file)
