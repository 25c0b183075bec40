/*
 * Billboard that plays a particle effect. ParticleSystem loads the emitter schemes from a scheme
 * file, and this class runs them in cycles, spawning particles that move under velocity and
 * gravity and are drawn as textured quads that fade and resize. Each draw call measures the time
 * since the previous call, steps the simulation in update (aging and moving particles, then
 * emitting for schemes still inside their emitter duration) and renders in drawParticles. Scheme
 * lists arrive asynchronously, so draw keeps asking schemesForFile until they load. A billboard
 * can be chained to start only after another has ended, and the public entry points share the
 * instance lock.
 */
package com.belratix.dolphin.particleSys;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.microedition.khronos.opengles.GL11;

public class ParticleEmittersBillboardPrimitive extends BillboardPrimitive {
	/** This billboard starts only once that one has ended. */
	public ParticleEmittersBillboardPrimitive waitOnParticleBillboard;

	/**
	 * Per-particle state: position and velocity are final objects changed in place, and age counts
	 * seconds since emission, checked against the scheme's particleLifetime.
	 */
	private static class Particle {
		ParticleScheme scheme;
		final Vertex position = Vertex.make();
		final Vertex velocity = Vertex.make();
		float age;
	}

	private String schemeFile;
	private List<ParticleScheme> schemes;
	/**
	 * Number of emission cycles to run; negative means endless, which is what setSchemeFile(file)
	 * passes as -1.
	 */
	private int cycles;
	/**
	 * Seconds of pause between cycles; when a cycle ends, update sets cycleTime to the negative of
	 * this value.
	 */
	private float nextCycleDelay;
	private int cyclesDone;
	/** Time into the current cycle; negative while waiting for the next. */
	private float cycleTime;
	private boolean allowParticleGeneration = true;
	/**
	 * Wall-clock millis of the previous draw; zero means no draw yet, so the first step has a dt
	 * of zero.
	 */
	private long lastDrawTime;
	private final List<Particle> particles = new ArrayList<Particle>();
	/**
	 * Fractional particle counts left over per scheme, so low rates still emit across several
	 * frames; cleared on reset and at each cycle end.
	 */
	private final Map<ParticleScheme, Float> emitCarry = new HashMap<ParticleScheme, Float>();
	/**
	 * Texture key per scheme, looked up once through TextureManager and then reused.
	 */
	private final Map<ParticleScheme, Integer> texKeys = new HashMap<ParticleScheme, Integer>();
	private final Random random = new Random();
	/**
	 * Scratch quad and size reused for every particle so drawing allocates nothing per particle.
	 */
	private final Quad particleQuad = new Quad();
	private final CGPoint particleSize = new CGPoint();

	public ParticleEmittersBillboardPrimitive(DriveStar owner) {
		super(owner);
	}

	/**
	 * Runs the effect endlessly with no pause between cycles.
	 */
	public void setSchemeFile(String file) {
		setSchemeFile(file, -1, 0.0f);
	}

	public synchronized void setSchemeFile(String file, int cycles, float nextCycleDelay) {
		schemeFile = file;
		this.cycles = cycles;
		this.nextCycleDelay = nextCycleDelay;
		cyclesDone = 0;
		cycleTime = 0.0f;
		emitCarry.clear();
		// May be null while the file is still downloading; draw asks again on each frame until it
		// arrives.
		schemes = ParticleSystem.instance.schemesForFile(file);
	}

	public synchronized void setAllowParticleGeneration(boolean allow) {
		allowParticleGeneration = allow;
	}

	/** True once all cycles have run and the last particle has died (never for an endless scheme). */
	public synchronized boolean isEnded() {
		return cycles >= 0 && cyclesDone >= cycles && particles.isEmpty();
	}

	@Override
	public synchronized void draw() {
		long now = System.currentTimeMillis();
		// Seconds since the last draw, capped at 0.1: a 2000 ms gap gives 2.0, which becomes 0.1,
		// so a long pause never makes one large jump.
		float dt = lastDrawTime == 0 ? 0.0f : Math.min((now - lastDrawTime) / 1000.0f, 0.1f);
		// Stored before the early returns, so frames skipped while hidden or waiting do not add up
		// into the next step.
		lastDrawTime = now;
		if (hidden || owner == null || schemeFile == null) {
			return;
		}
		// While chained, nothing updates or draws until the other billboard reports isEnded; the
		// link is then dropped so it is not checked again.
		if (waitOnParticleBillboard != null) {
			if (!waitOnParticleBillboard.isEnded()) {
				return;
			}
			waitOnParticleBillboard = null;
		}
		if (schemes == null) {
			schemes = ParticleSystem.instance.schemesForFile(schemeFile);
			if (schemes == null) {
				return;
			}
		}
		update(dt);
		drawParticles();
	}

	private void update(float dt) {
		// Existing particles age and move even after all cycles are done, so the last ones can die
		// and isEnded can become true.
		for (Iterator<Particle> it = particles.iterator(); it.hasNext();) {
			Particle p = it.next();
			p.age += dt;
			if (p.age >= p.scheme.particleLifetime) {
				it.remove();
				continue;
			}
			// Gravity pulls along -y, followed by a simple Euler step: position += velocity * dt.
			p.velocity.y -= p.scheme.gravity * dt;
			p.position.set(p.position.add(p.velocity.multiply(dt)));
		}
		if (cycles >= 0 && cyclesDone >= cycles) {
			return;
		}
		// cycleTime is negative during the pause between cycles, so no scheme emits until it
		// climbs back to 0.
		cycleTime += dt;
		// The cycle lasts as long as the longest emitterDuration. With durations 1 and 3, the
		// first scheme stops at 1 s and the cycle ends at 3 s.
		float cycleLength = 0.0f;
		for (ParticleScheme scheme : schemes) {
			cycleLength = Math.max(cycleLength, scheme.emitterDuration);
			if (cycleTime >= 0.0f && cycleTime <= scheme.emitterDuration && allowParticleGeneration) {
				emit(scheme, dt);
			}
		}
		// With nextCycleDelay 2, cycleTime becomes -2, giving 2 s without emission before the next
		// cycle starts at 0.
		if (cycleTime >= cycleLength) {
			cyclesDone++;
			cycleTime = -nextCycleDelay;
			emitCarry.clear();
		}
	}

	private void emit(ParticleScheme scheme, float dt) {
		Float carried = emitCarry.get(scheme);
		// Carried fraction plus rate × dt × global throttle. For example, rate 10, dt 0.016 and
		// throttle 1 add 0.16 per frame, so a particle appears about every seventh frame and the
		// rest is carried.
		float count = (carried != null ? carried : 0.0f) + scheme.emissionRate * dt * ParticleSystem.instance.throttle();
		// Emitter origin is the billboard position plus its offset, and each scheme adds its own
		// offsets on top.
		Vertex origin = getPosition().add(offset);
		while (count >= 1.0f) {
			count -= 1.0f;
			Particle p = new Particle();
			p.scheme = scheme;
			p.position.set(origin.x + scheme.offsetX, origin.y + scheme.offsetY, origin.z + scheme.offsetZ);
			// Each velocity component gets its own random spread.
			p.velocity.set(scheme.velocityX + vary(scheme.velocityVariance), scheme.velocityY + vary(scheme.velocityVariance),
					scheme.velocityZ + vary(scheme.velocityVariance));
			particles.add(p);
		}
		emitCarry.put(scheme, count);
	}

	private float vary(float variance) {
		// nextFloat is in [0, 1), so the result lies in [-variance, variance).
		return (random.nextFloat() * 2.0f - 1.0f) * variance;
	}

	private void drawParticles() {
		GL11 gl = GLWrapper.gl;
		// Client state is set once for all particles; the colour array is off so the glColor4f
		// below applies to every vertex.
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
		for (Particle p : particles) {
			// Particles whose texture cannot be bound yet are skipped on this frame.
			if (!TextureManager.instance.use(texKeyFor(p.scheme))) {
				continue;
			}
			// Fraction of life used, below 1 because update removed expired particles; size and
			// alpha are interpolated linearly by it.
			float t = p.age / p.scheme.particleLifetime;
			float size = p.scheme.startSize + (p.scheme.endSize - p.scheme.startSize) * t;
			// Scheme alphas are 0..255: start 255 and end 0 at t = 0.5 give 127.5 / 255 = 0.5.
			float alpha = (p.scheme.startAlpha + (p.scheme.endAlpha - p.scheme.startAlpha) * t) / 255.0f;
			particleSize.x = size;
			particleSize.y = size;
			DriveEngine.billboard(particleSize, p.position, 0.0f, particleQuad);
			// Copies the corners in order 0, 1, 3, 2 into the shared buffers before drawing them
			// as a triangle strip.
			int[] order = { 0, 1, 3, 2 };
			for (int i = 0; i < 4; i++) {
				Vertex v = particleQuad.vertex[order[i]];
				cachedQuad.vertexBuffer.put(i * 3, v.x);
				cachedQuad.vertexBuffer.put(i * 3 + 1, v.y);
				cachedQuad.vertexBuffer.put(i * 3 + 2, v.z);
				cachedQuad.texBuffer.put(i * 2, particleQuad.u[order[i]]);
				cachedQuad.texBuffer.put(i * 2 + 1, particleQuad.v[order[i]]);
			}
			// The billboard's own colour is applied, with its alpha scaled by the particle's fade.
			gl.glColor4f(color.r / 255f, color.g / 255f, color.b / 255f, color.a / 255f * alpha);
			gl.glVertexPointer(3, GL11.GL_FLOAT, 0, cachedQuad.vertexBuffer);
			gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, cachedQuad.texBuffer);
			gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
		}
		// Resets the current colour to opaque white so later drawing is not tinted by the last
		// particle.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	private int texKeyFor(ParticleScheme scheme) {
		Integer key = texKeys.get(scheme);
		if (key == null) {
			key = TextureManager.instance.texKeyForTexFile(scheme.texture);
			texKeys.put(scheme, key);
		}
		return key;
	}
}
