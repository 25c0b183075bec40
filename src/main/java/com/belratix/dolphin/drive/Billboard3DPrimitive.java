/*
 * A billboard primitive drawn as a set of 3D models, using the billboard's position, offset,
 * scale, colour and texture. draw loads the texture on first use and scales texture coordinates on
 * the texture matrix. It then moves and scales the modelview, tints by the colour and draws every
 * model. Finally it restores both matrices and resets the colour to white. deepCopy copies the
 * billboard state into a new model list that holds the same models.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Billboard3DPrimitive extends BillboardPrimitive {
	private List<Model3D> models = new ArrayList<Model3D>();
	private float textureScaleX = 1.0f;
	private float textureScaleY = 1.0f;

	public Billboard3DPrimitive(DriveStar owner) {
		super(owner);
	}

	public void addModel(Model3D model) {
		models.add(model);
	}

	public void setTextureScaleX(float textureScaleX) {
		this.textureScaleX = textureScaleX;
	}

	public void setTextureScaleY(float textureScaleY) {
		this.textureScaleY = textureScaleY;
	}

	@Override
	public void draw() {
		// Nothing is drawn when the primitive is hidden, has no owner or has no models.
		if (hidden || owner == null || models.isEmpty()) {
			return;
		}
		// texKey 0 means no texture is loaded yet, so currentTexture is loaded first.
		if (texKey == 0)
			setTextureFile(currentTexture);
		// If the texture cannot be bound, the models are skipped rather than drawn untextured.
		if (!TextureManager.instance.use(texKey)) {
			return;
		}
		GL11 gl = GLWrapper.gl;
		Vertex p = getPosition();

		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Example: textureScaleX 2 doubles each u, so a u of 0.5 samples at 1.0.
		gl.glScalef(textureScaleX, textureScaleY, 1.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glTranslatef(p.x + offset.x, p.y + offset.y, p.z + offset.z);
		gl.glScalef(scale.x, scale.y, scale.z);
		// The colour channels run from 0 to 255 and GL takes 0 to 1; an alpha of 128 gives about
		// 0.5.
		gl.glColor4f(color.r / 255f, color.g / 255f, color.b / 255f, color.a / 255f);
		for (Model3D model : models) {
			model.draw(false);
		}
		// The pops mirror the pushes, modelview first and then texture, so the later draws see the
		// matrices they had before.
		gl.glPopMatrix();

		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// Resets the tint so primitives drawn afterwards are not coloured by this one.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	@Override
	public Primitive deepCopy() {
		Billboard3DPrimitive copy = new Billboard3DPrimitive(owner);
		copy.setPosition(position);
		copy.setOffset(offset);
		copy.setScale(scale);
		copy.width = width;
		copy.height = height;
		copy.setLayer(layer);
		copy.priority = priority;
		copy.overrideLayer = overrideLayer;
		copy.color.set(color);
		copy.texKey = texKey;
		copy.currentTexture = currentTexture;
		copy.setHidden(isHidden());
		// A new list, so adding models to the copy does not change this primitive; the models
		// themselves are shared.
		copy.models = new ArrayList<Model3D>(models);
		copy.textureScaleX = textureScaleX;
		copy.textureScaleY = textureScaleY;
		return copy;
	}
}
