/*
 * Places a loaded 3D model in the scene by copying its vertices into the model group of its
 * texture, after scaling them and moving them to world space. Each setter that changes the owner,
 * texture, position, offset or scale rebuilds that copy through updateModelGroup. updateModelGroup
 * does nothing until there is an owner, a nonzero texture key and at least one model vertex. The
 * vertex list is built on the calling thread, and the group edits run on the GL thread, which
 * alone reads and writes vertexKey and groupTexKey. dealloc queues removal from the group before
 * it drops the owner.
 */
package com.belratix.dolphin.drive;

import com.belratix.base.RootAppBase;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class ModelPrimitive extends Primitive {
	private final Model3D model;
	private final Vertex position = Vertex.make();
	private final Vertex offset = Vertex.make();
	private float scale = 1.0f;
	private int texKey;
	/** Key of this model's vertices in the group of texKey; 0 while not in a group. */
	private int vertexKey;
	private int groupTexKey;

	public ModelPrimitive(String modelFile) {
		super(null);
		model = new Model3D();
		model.loadWithFileName(modelFile);
	}

	private ModelPrimitive(Model3D model) {
		super(null);
		this.model = model;
	}

	public void setOwner(DriveStar owner) {
		this.owner = owner;
		updateModelGroup();
	}

	public Model3D model3D() {
		return model;
	}

	public void setTextureFile(String textureFile) {
		texKey = TextureManager.instance.texKeyForTexFile(textureFile);
		updateModelGroup();
	}

	@Override
	public void setPosition(Vertex position) {
		setPosition(position.x, position.y, position.z);
	}

	@Override
	public void setPosition(float x, float y, float z) {
		position.set(x, y, z);
		updateModelGroup();
	}

	/** The model's origin in the world (owner's position plus own position), to which its vertices are relative. */
	@Override
	public Vertex getPosition() {
		Vertex p = Vertex.make(position);
		if (owner != null) {
			p.set(p.add(owner.position()));
		}
		return p;
	}

	public void setOffset(float x, float y, float z) {
		offset.set(x, y, z);
		updateModelGroup();
	}

	public void setScale(float scale) {
		this.scale = scale;
		updateModelGroup();
	}

	@Override
	public void dealloc() {
		removeFromModelGroup();
		super.dealloc();
	}

	@Override
	public Primitive deepCopy() {
		// The copy shares the same Model3D and does not load it again; its vertexKey starts at 0,
		// so its update requests a key of its own in the group.
		ModelPrimitive copy = new ModelPrimitive(model);
		copy.owner = owner;
		copy.position.set(position);
		copy.offset.set(offset);
		copy.scale = scale;
		copy.texKey = texKey;
		copy.updateModelGroup();
		return copy;
	}

	/** Puts the model's world vertices into its texture's group (on the GL thread, which draws the groups). */
	private void updateModelGroup() {
		if (owner == null || texKey == 0 || model.vertexCount == 0) {
			return;
		}
		// Example: owner at (10,0,5), position (1,0,1), offset (0,2,0), scale 2 and a model vertex
		// (1,1,0) give base (11,2,6) and world vertex (13,4,6).
		Vertex base = getPosition().add(offset);
		final List<InterleavedVertex> vertices = new ArrayList<InterleavedVertex>(model.vertexCount);
		for (int i = 0; i < model.vertexCount; i++) {
			InterleavedVertex src = model.vertices[i];
			InterleavedVertex v = new InterleavedVertex();
			v.x = base.x + src.x * scale;
			v.y = base.y + src.y * scale;
			v.z = base.z + src.z * scale;
			v.u = src.u;
			v.v = src.v;
			// Every vertex gets opaque white; the model's own vertex colours are not copied.
			v.r = 255;
			v.g = 255;
			v.b = 255;
			v.a = 255;
			vertices.add(v);
		}
		// The texture key is captured now, so a later setTextureFile made before the runnable runs
		// does not change which group this update writes to.
		final int key = texKey;
		RootAppBase.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// If the texture changed since the last update, the vertices leave the old group
				// first, so the model does not stay in two groups.
				if (vertexKey != 0 && groupTexKey != key) {
					DriveEngine.currentScene.modelGroupForTexKey(groupTexKey).deleteVertexKey(vertexKey);
					vertexKey = 0;
				}
				TextureModelGroup group = DriveEngine.currentScene.modelGroupForTexKey(key);
				// A key is requested only on the first update or after a texture change; later
				// updates reuse it and only replace the vertex array.
				if (vertexKey == 0) {
					vertexKey = group.requestVertexKeyWithNumberOfVertices(vertices.size());
					groupTexKey = key;
				}
				group.setVertexArrayForKey(vertexKey, vertices);
			}
		});
	}

	private void removeFromModelGroup() {
		RootAppBase.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// There is nothing to delete if the model never joined a group or was already
				// removed.
				if (vertexKey != 0) {
					DriveEngine.currentScene.modelGroupForTexKey(groupTexKey).deleteVertexKey(vertexKey);
					vertexKey = 0;
				}
			}
		});
	}
}
