/*
 * Holds app-wide settings as public fields that callers fill in, plus getters for particle and
 * camera values that substitute built-in defaults when the stored value is unset.
 */
package com.belratix.base;

//----------------------------------------------------------------------------------------------------
// AppConstantsBase
//----------------------------------------------------------------------------------------------------
public class AppConstantsBase {
	public String baseUrl;
	public String iapUrl;
	public String serverImagePathRoot;
	public String defaultPackagePath;  
	public String defaultImagePath;
	public String defaultSoundPath;  
	public int	 adRefreshSeconds;
	public float adEngagementCallTimeoutInSeconds;
	
	public String googleAnalyticsAccountId;	
	public String googleAnalyticsTrackingPrefix;
	public String avatarThumbnailPath;
	
	public String androidMarketUrl;
	public String androidMarketUrlSuffix;
	public String amazonMarketUrl;
	public String amazonMarketUrlSuffix;
	
	public StormHashMap uiImagePaths;
	/**
	 * These fallbacks are used by the particle getters: a field left at Java's default of 0, or
	 * set negative, yields the fallback instead. For example, particleTargetFPS = 0 gives 30.
	 */
	private final float DEFAULT_PARTICLE_TIMEOUT = (float) 0.5;
	private final int DEFAULT_PARTICLE_TARGET_FPS = 30;
	private final int DEFAULT_PARTICLE_CUT_OFF_FPS = 8;

	public int particleCutOffFPS;
	public int particleTargetFPS;
	public float particleTimeout;
	
    public int saleEndTime;
	
	public String defaultImagePath() {
		return defaultImagePath;
	}

	public float getParticleTimeout() {
		return particleTimeout <= 0 ? DEFAULT_PARTICLE_TIMEOUT : particleTimeout;
	}
	
	public int getParticleTargetFPS() {
		return particleTargetFPS <= 0 ? DEFAULT_PARTICLE_TARGET_FPS : particleTargetFPS;
	}
	
	public int getParticleCutOffFPS() {
		return particleCutOffFPS <= 0 ? DEFAULT_PARTICLE_CUT_OFF_FPS : particleCutOffFPS;
	}

	private float cameraSlope;
	
	/**
	 * Unboxes the argument as a Float, so any other object type throws ClassCastException,
	 * including other numeric types such as Double, and null throws NullPointerException.
	 */
	public void setCameraSlope(Object slope) {
		cameraSlope = (Float)slope;
	}
	
	public float cameraSlope() {
		return cameraSlope != 0 ? cameraSlope : (float)0.495;
	}
}
