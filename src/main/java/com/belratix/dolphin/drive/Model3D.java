/*
 * Keeps a growable triangle list of interleaved vertices for one mesh, loads it from Wavefront OBJ
 * text, and draws it through GLWrapper. Every three consecutive entries of vertices form one
 * triangle. The add methods, the OBJ parser and the transforms all edit that array, and the
 * verticesChanged flag tells populateBuffers to repack it into a direct float buffer of nine
 * floats per vertex before draw issues GL_TRIANGLES. While parsing, triangles are gathered in
 * tmpVertices, bucketed in sortedMap by distance from the current scene camera, and then copied
 * into vertices farthest first. The vertex array and the float buffer are resized together, so the
 * buffer always has room for capacity vertices.
 */
package com.belratix.dolphin.drive;

import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Triangle;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

public class Model3D {
	/**
	 * Multiplies every coordinate read from an OBJ v line, so a file value of 250 becomes 2.5.
	 */
	public static final float DEFAULT_MODEL_SCALE = 0.01f;
	/**
	 * Shared by all models; incremented on every call to growCapacityToSize, including calls that
	 * end up not growing.
	 */
	static int counter = 0;
	/**
	 * Fixed length of the parser's scratch arrays, which are never grown.
	 */
	private static final int DEFAULT_CAPACITY = 10000;
	/**
	 * Slots 0 to vertexCount-1 are the live vertices in triangle order.
	 */
	public InterleavedVertex[] vertices;
	public int vertexCount;
	public FloatBuffer vertexBuffer;
	/**
	 * Set by edits and by buffer reallocation; populateBuffers clears it and repacks the float
	 * buffer only when it is set.
	 */
	private boolean verticesChanged;
	/**
	 * Keys are triangle-center distances from the camera, sorted in descending order so iteration
	 * visits the farthest triangles first. Each list holds triangle numbers in the order they were
	 * parsed.
	 */
	private TreeMap<Float, List<Integer>> sortedMap = new TreeMap<Float, List<Integer>>(
			Collections.reverseOrder());
	private int capacity;
	/**
	 * Scratch vertices reused by scaleFromVertex so that it allocates nothing per vertex.
	 */
	private Vertex currentVertex = Vertex.make();
	private Vertex cachedResult = Vertex.make();

	/**
	 * Parser output in file order, three entries per triangle, indexed by triangle number in
	 * sortVertices.
	 */
	private InterleavedVertex[] tmpVertices;

	public Model3D(int capacity_) {
		capacity = capacity_;
		vertices = new InterleavedVertex[capacity];
		vertexCount = 0;

		allocBuffers();

	}

	public Model3D() {
		this(100);
	}

	/**
	 * Deep-copies each vertex, and null slots stay null. Capacity equals the source's vertexCount,
	 * so copying an empty model gives capacity 0, and a later addTriangle grows it to max(0*2, 3)
	 * = 3.
	 */
	public Model3D(Model3D src_) {
		this(src_.vertexCount);
		vertexCount = src_.vertexCount;
		for (int i = 0; i < vertexCount; ++i) {
			InterleavedVertex s = src_.vertices[i];
			if (s != null) {
				InterleavedVertex d = new InterleavedVertex();
				d.x = s.x;
				d.y = s.y;
				d.z = s.z;
				d.u = s.u;
				d.v = s.v;
				d.r = s.r;
				d.g = s.g;
				d.b = s.b;
				d.a = s.a;
				vertices[i] = d;
			}
		}
	}

	/**
	 * Each vertex is copied into a temporary Vertex, rotated there and written back; rotateY and
	 * rotateZ work the same way.
	 */
	public void rotateX(float angle_) {
		for (int i = 0; i < vertexCount; ++i) {

			Vertex v = Vertex.make(vertices[i].x, vertices[i].y, vertices[i].z);
			v.rotateX(angle_);

			vertices[i].x = v.x;
			vertices[i].y = v.y;
			vertices[i].z = v.z;

		}
		verticesChanged = true;
	}
	
	public void rotateY(float angle_) {
		for (int i = 0; i < vertexCount; ++i) {

			Vertex v = Vertex.make(vertices[i].x, vertices[i].y, vertices[i].z);
			v.rotateY(angle_);
			
			vertices[i].x = v.x;
			vertices[i].y = v.y;
			vertices[i].z = v.z;
			
		}
		verticesChanged = true;
	}
	
	public void rotateZ(float angle_) {
		for (int i = 0; i < vertexCount; ++i) {
			
			Vertex v = Vertex.make(vertices[i].x, vertices[i].y, vertices[i].z);
			v.rotateZ(angle_);
			
			vertices[i].x = v.x;
			vertices[i].y = v.y;
			vertices[i].z = v.z;
			
		}
		verticesChanged = true;
	}
	
	/**
	 * Moves each vertex p to c + s*(p - c). For example, with c = (1,0,0), p = (3,0,0) and s =
	 * 0.5, p becomes (2,0,0).
	 */
	public void scaleFromVertex(Vertex vertex_, float scale_) {
		for (int i = 0; i < vertexCount; ++i) {
			
			currentVertex.set(vertices[i].x, vertices[i].y, vertices[i].z);
			
			currentVertex.subtract(vertex_, cachedResult);
			cachedResult.multiply(scale_, cachedResult);
			vertex_.add(cachedResult, currentVertex);
			vertices[i].x = currentVertex.x;
			vertices[i].y = currentVertex.y;
			vertices[i].z = currentVertex.z;
			
		}
	}

	/**
	 * Only the count is reset; the array, the buffer and the capacity are kept, so the next adds
	 * overwrite from slot zero.
	 */
	public void resetVertexCount() {
		vertexCount = 0;
	}

	/**
	 * Appends two triangles, 0-1-2 and 0-2-3, that share the 0-2 diagonal. The given objects are
	 * stored directly, so corners 0 and 2 each occupy two slots.
	 */
	public void addQuad(InterleavedVertex[] newQuadVertices) {
		if (newQuadVertices != null) {
			int requestedSize_ = vertexCount + 6;
			if (requestedSize_ > capacity) {
				growCapacityToAtLeast(requestedSize_);
			}
			// Split the quad into two triangles
			vertices[vertexCount++] = newQuadVertices[0];
			vertices[vertexCount++] = newQuadVertices[1];
			vertices[vertexCount++] = newQuadVertices[2];
			vertices[vertexCount++] = newQuadVertices[0];
			vertices[vertexCount++] = newQuadVertices[2];
			vertices[vertexCount++] = newQuadVertices[3];
			verticesChanged = true;
		}
	}

	/**
	 * Copies only the position and the u/v of each of the four billboard corners into fresh
	 * vertices, then appends them as a quad.
	 */
	public void addQuadFromBillboard(BillboardPrimitive billboard_) {
		Quad q = billboard_.billboardQuad();
		
		InterleavedVertex[] verts = new InterleavedVertex[4];
		for (int ii = 0; ii < verts.length; ii++) {
			verts[ii] = new InterleavedVertex();
		}
		
		verts[0].x = q.vertex[0].x;
		verts[0].y = q.vertex[0].y;
		verts[0].z = q.vertex[0].z;
		verts[0].u = q.u[0];
		verts[0].v = q.v[0];

		verts[1].x = q.vertex[1].x;
		verts[1].y = q.vertex[1].y;
		verts[1].z = q.vertex[1].z;
		verts[1].u = q.u[1];
		verts[1].v = q.v[1];

		verts[2].x = q.vertex[2].x;
		verts[2].y = q.vertex[2].y;
		verts[2].z = q.vertex[2].z;
		verts[2].u = q.u[2];
		verts[2].v = q.v[2];

		verts[3].x = q.vertex[3].x;
		verts[3].y = q.vertex[3].y;
		verts[3].z = q.vertex[3].z;
		verts[3].u = q.u[3];
		verts[3].v = q.v[3];

		this.addQuad(verts);
	}

	/**
	 * Copies the live slots into an exact-size array and reallocates the float buffer. A size that
	 * is not larger than the current capacity changes nothing but counter.
	 */
	private void growCapacityToSize(int size_) {
		counter++;
		
		if (size_ > capacity) {
			int newCapacity_ = size_;
			InterleavedVertex[] newVertices_ = new InterleavedVertex[newCapacity_];
			for (int i = 0; i < vertexCount; ++i) {
				newVertices_[i] = vertices[i];
			}
			vertices = newVertices_;
			capacity = newCapacity_;

			allocBuffers();
		}
	}

	/**
	 * Doubles capacity unless the request is larger. For example, capacity 100 with a request of
	 * 104 gives 200, and capacity 100 with a request of 250 gives 250.
	 */
	private void growCapacityToAtLeast(int newCapacity_) {
		int normalSize_ = capacity * 2;
		int newSize_ = Math.max(normalSize_, newCapacity_);
		growCapacityToSize(newSize_);
	}

	/**
	 * Appends the first three entries of the array as one triangle.
	 */
	public void addTriangle(InterleavedVertex[] newTriangleVertices_) {
		if (newTriangleVertices_ != null) {
			int requestedSize_ = vertexCount + 3;
			if (requestedSize_ > capacity) {
				growCapacityToAtLeast(requestedSize_);
			}
			for (int i = 0; i < 3; ++i) {
				vertices[vertexCount++] = newTriangleVertices_[i];
			}
			verticesChanged = true;
		}
	}

	/**
	 * Tests each triangle, offset by modelPos_, and returns true at the first one that
	 * line_.intersectsTriangle reports, leaving result_ as that call set it. After parsing,
	 * "first" follows the farthest-first stored order, not closeness to the line.
	 */
	public boolean intersectedLine(Line line_, Vertex modelPos_, Vertex result_) {
		boolean retVal = false;

		if (line_ != null) {
			for (int i = 0; i < vertexCount; i += 3) {
				Triangle triangle_ = new Triangle();
				triangle_.vertex[0].set(vertices[i].x + modelPos_.x,
						vertices[i].y + modelPos_.y, vertices[i].z + modelPos_.z);
				triangle_.vertex[1].set(vertices[i + 1].x + modelPos_.x,
						vertices[i + 1].y + modelPos_.y, vertices[i + 1].z + modelPos_.z);
				triangle_.vertex[2].set(vertices[i + 2].x + modelPos_.x,
						vertices[i + 2].y + modelPos_.y, vertices[i + 2].z + modelPos_.z);
				if (line_.intersectsTriangle(triangle_, result_)) {
					return true;
				}
			}
		}

		return retVal;
	}

	/**
	 * Drops the empty strings that split leaves between repeated spaces, so "v  1 2 3" yields v,
	 * 1, 2, 3.
	 */
	public static List<String> nonemptyStringArray(String[] strs) {
		List<String> collect = new ArrayList<String>();
		if (strs == null || strs.length <= 0) {
			return collect;
		}

		for (String str : strs) {
			if (str != null && str.length() > 0) {
				collect.add(str);
			}
		}

		return collect;
	}

	// Resolves negative (relative) OBJ indices
	private int getPos(int cur_, int count_) {
		// For example, after three v lines count_ is 4, so -1 maps to 3, the last vertex, and -3
		// maps to 1.
		if (cur_ < 0) {
			return cur_ + count_;
		}
		return cur_;
	}

	/**
	 * Reads v, vt and f lines and ignores all others, so vertices and texture coordinates must
	 * appear before the faces that use them. The scratch arrays hold at most 9999 v and 9999 vt
	 * entries (slot 0 is unused) and 3333 triangles, and a malformed number throws
	 * NumberFormatException.
	 */
	public boolean parseWithFileContent(String fileContent_) {
		boolean retVal = false;

		if (fileContent_ != null) {

			Vertex[] fileVertices = new Vertex[DEFAULT_CAPACITY];

			float[] fileTextureU = new float[DEFAULT_CAPACITY];
			float[] fileTextureV = new float[DEFAULT_CAPACITY];

			// OBJ indices are 1-based
			int fileVertexCount = 1;
			int fileTextureCount = 1;
			vertexCount = 0;

			tmpVertices = new InterleavedVertex[DEFAULT_CAPACITY];
			int triCount = 0;

			Vertex triangleCenterVertex = Vertex.make(0.0f, 0.0f, 0.0f);
			// The camera position is read once, so the ordering reflects the camera at load time.
			Vertex cameraLocation = DriveEngine.currentScene.cameraPosition();

			String[] lines_ = fileContent_.split("\n");

			for (String line_ : lines_) {
				// Tested first because "vt" also starts with "v".
				if (line_.startsWith("vt")) {
					List<String> components_ = nonemptyStringArray(line_
							.split(" "));
					if (components_.size() >= 3) {
						float uCoord = Float.parseFloat(components_.get(1));
						float vCoord = Float.parseFloat(components_.get(2));

						fileTextureU[fileTextureCount] = uCoord;
						fileTextureV[fileTextureCount] = vCoord;
						fileTextureCount++;
					}
				} else if (line_.startsWith("v") && !line_.startsWith("vn")) {
					List<String> components_ = nonemptyStringArray(line_
							.split(" "));
					if (components_.size() >= 4) {

						float px = Float.parseFloat(components_.get(1));
						float py = Float.parseFloat(components_.get(2));
						float pz = Float.parseFloat(components_.get(3));

						Vertex newVertex_ = Vertex.make();
						newVertex_.x = DEFAULT_MODEL_SCALE * px;
						newVertex_.y = DEFAULT_MODEL_SCALE * py;
						newVertex_.z = DEFAULT_MODEL_SCALE * pz;

						fileVertices[fileVertexCount] = newVertex_;
						++fileVertexCount;
					}
				} else if (line_.startsWith("f")) {
					// Splitting on spaces and slashes turns "f 1/2 3/4 5/6" into f, 1, 2, 3, 4, 5,
					// 6. Components 1 to 6 are read as alternating vertex and texture indices, and
					// only the first three corners become a triangle.
					List<String> components_ = nonemptyStringArray(line_
							.split("[ /]"));

					if (components_.size() > 6) {
						int vertex1Index = Integer.parseInt(components_.get(1));
						int texture1Index = Integer.parseInt(components_.get(2));
						int vertex2Index = Integer.parseInt(components_.get(3));
						int texture2Index = Integer.parseInt(components_.get(4));
						int vertex3Index = Integer.parseInt(components_.get(5));
						int texture3Index = Integer.parseInt(components_.get(6));
						vertex1Index = getPos(vertex1Index, fileVertexCount);
						texture1Index = getPos(texture1Index, fileTextureCount);
						vertex2Index = getPos(vertex2Index, fileVertexCount);
						texture2Index = getPos(texture2Index, fileTextureCount);
						vertex3Index = getPos(vertex3Index, fileVertexCount);
						texture3Index = getPos(texture3Index, fileTextureCount);

							
							// The triangle center is accumulated here from the three positions and
							// then averaged.
							triangleCenterVertex.set(0.0f, 0.0f, 0.0f);
	
							InterleavedVertex ver1 = new InterleavedVertex();

							Vertex vertex = fileVertices[vertex1Index];
							float u = fileTextureU[texture1Index];
							float v = fileTextureV[texture1Index];
	
							ver1.x = vertex.x;
							ver1.y = vertex.y;
							ver1.z = vertex.z;
							ver1.a = 0;
							ver1.b = 0;
							ver1.g = 0;
							ver1.r = 0;
							ver1.u = u;
							ver1.v = v;
							tmpVertices[triCount * 3] = ver1;
	
							triangleCenterVertex.add(vertex, triangleCenterVertex);
	
							InterleavedVertex ver2 = new InterleavedVertex();
							vertex = fileVertices[vertex2Index];
							u = fileTextureU[texture2Index];
							v = fileTextureV[texture2Index];
	
							ver2.x = vertex.x;
							ver2.y = vertex.y;
							ver2.z = vertex.z;
							ver2.a = 0;
							ver2.b = 0;
							ver2.g = 0;
							ver2.r = 0;
							ver2.u = u;
							ver2.v = v;
							tmpVertices[triCount * 3 + 1] = ver2;
	
							triangleCenterVertex.add(vertex, triangleCenterVertex);
	
							InterleavedVertex ver3 = new InterleavedVertex();
							vertex = fileVertices[vertex3Index];
							u = fileTextureU[texture3Index];
							v = fileTextureV[texture3Index];
	
							ver3.x = vertex.x;
							ver3.y = vertex.y;
							ver3.z = vertex.z;
							ver3.a = 0;
							ver3.b = 0;
							ver3.g = 0;
							ver3.r = 0;
							ver3.u = u;
							ver3.v = v;
							tmpVertices[triCount * 3 + 2] = ver3;
	
							triangleCenterVertex.add(vertex, triangleCenterVertex);
							// Multiplying by one third turns the sum into the centroid.
							triangleCenterVertex.multiply(0.33333334f,
									triangleCenterVertex);
	
							// Group triangles by distance from the camera for back-to-front ordering
							float dist = triangleCenterVertex
									.distance(cameraLocation);
							// Triangles at exactly equal distances share one bucket and keep their
							// parse order.
							Float key = dist;
							List<Integer> vals = sortedMap.get(key);
							if (vals == null) {
								vals = new ArrayList<Integer>();
								sortedMap.put(key, vals);
							}
	
							vals.add(triCount);
	
							++triCount;
						}
					}
					
			}
			// vertexCount was reset to zero above, so this requests exactly three slots per parsed
			// triangle.
			int requestedSize_ = vertexCount + triCount * 3;
			if (requestedSize_ > capacity) {
				growCapacityToAtLeast(requestedSize_);
			}

			// Must run after the capacity check, because it writes triCount*3 slots starting at
			// vertexCount.
			sortVertices();

			retVal = true;
		} else {
			// A null text ends the process, so the method never returns false; it returns true or
			// throws.
			System.out.println("crap");
			System.exit(0);
		}
		return retVal;
	}

	/**
	 * Walks the buckets farthest first and appends each triangle's three vertices, so drawing
	 * proceeds back to front.
	 */
	private void sortVertices() {
		for (Map.Entry<Float, List<Integer>> key : sortedMap.entrySet()) {
			List<Integer> value = key.getValue();
			for (int i = 0; i < value.size(); ++i) {
				int x = value.get(i) * 3;
				vertices[vertexCount++] = tmpVertices[x];
				vertices[vertexCount++] = tmpVertices[x + 1];
				vertices[vertexCount++] = tmpVertices[x + 2];
			}
		}
	}

	/**
	 * A null name returns false without reading anything; otherwise the result is
	 * parseWithFileContent's.
	 */
	public boolean loadWithFileName(String fileName_) {
		boolean retVal = false;

		if (fileName_ != null) {
			JFile theFile = new JFile();

			theFile.openFromResource(fileName_, CallCenter.getGameActivity());

			String fileContent = theFile.readObj();
			retVal = this.parseWithFileContent(fileContent);
		}

		return retVal;
	}

	public void populateBuffers() {

		// Clearing the flag first means an empty model is also marked as packed.
		if (verticesChanged) {
			verticesChanged = false;

			if ((vertexBuffer != null) && (vertexCount != 0)) {
				int vpos = 0;
				
				// Interleaved layout per vertex: x, y, z, u, v, r, g, b, a
				float[] verts = new float[vertexCount * 9];
				for (int i = 0; i < vertexCount; i++) {
					InterleavedVertex v = vertices[i];
					// A null slot is skipped without advancing vpos, so later vertices shift up
					// and the unused floats at the end stay zero.
					if (v != null) {
						verts[vpos++] = v.x;
						verts[vpos++] = v.y;
						verts[vpos++] = v.z;

						verts[vpos++] = v.u;
						verts[vpos++] = v.v;

						// Colors are stored on a 0 to 255 scale and packed as 0 to 1. For example,
						// r = 255 becomes 1.0.
						verts[vpos++] = v.r / 255.0f;
						verts[vpos++] = v.g / 255.0f;
						verts[vpos++] = v.b / 255.0f;
						verts[vpos++] = v.a / 255.0f;

					}
				}
				
				((Buffer) vertexBuffer).position(0);
				((Buffer) vertexBuffer.put(verts)).position(0);
				
			}
		}
	}

	private void allocBuffers() {
		// Nine floats of four bytes each is 36 bytes per vertex slot, so capacity 100 gives 3600
		// bytes.
		final int floatCount = 9 * capacity;
		final int floatSize = 4;
		ByteBuffer vertBuffer = ByteBuffer.allocateDirect(floatCount
				* floatSize);
		// A direct buffer in native byte order is what OpenGL ES vertex arrays read.
		vertBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = vertBuffer.asFloatBuffer();
		
		verticesChanged = true;
	}

	/**
	 * Repacks if needed, then draws vertexCount vertices from index 0 as triangles; driver_ is
	 * passed through unchanged.
	 */
	public void draw(boolean driver_) {
		populateBuffers();

		if (vertexBuffer != null) {
			GLWrapper.glDrawArraysWithVertexArray(vertexBuffer, GL10.GL_TRIANGLES, 0, vertexCount, driver_);			
		}
	}

	/**
	 * After this, rotations, intersection tests and parsing fail with NullPointerException on the
	 * null vertices or sortedMap, while draw skips drawing because vertexBuffer is null.
	 */
	public void dealloc() {
		vertices = null;
		if (sortedMap != null) {
			sortedMap.clear();
			sortedMap = null;
		}
		if (vertexBuffer != null) {
			((Buffer) vertexBuffer).clear();
			vertexBuffer = null;
		}
		tmpVertices = null;
	}

}
