package com.belratix.dolphin.particleSys;

public class ParticleScheme {
	public String texture;
	/** Emitting time of one cycle. */
	public float emitterDuration = 1.0f;
	/** Particles per second while emitting. */
	public float emissionRate = 10.0f;
	public float particleLifetime = 1.0f;
	/** Emitter position relative to the billboard's origin. */
	public float offsetX;
	public float offsetY;
	public float offsetZ;
	public float velocityX;
	public float velocityY = 1.0f;
	public float velocityZ;
	/** Each velocity component varies by up to this much either way. */
	public float velocityVariance;
	/** Downward acceleration. */
	public float gravity;
	public float startSize = 0.5f;
	public float endSize = 0.5f;
	public int startAlpha = 255;
	public int endAlpha = 0;
}
