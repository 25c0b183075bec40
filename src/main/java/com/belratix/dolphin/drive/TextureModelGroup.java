/*
 * Packs the vertices of many models into one shared array and draws them with a single
 * glDrawArrays call. Each model reserves a contiguous range through
 * requestVertexKeyWithNumberOfVertices and gets back a key. setVertexArrayForKey fills that range,
 * and deleteVertexKey nulls it, leaving a hole until resize repacks the live ranges. Every change
 * sets cacheIsDirty, which makes draw rebuild its direct float buffers, first sorting triangles
 * back to front when shouldSort is set. The static cameraPlane is shared by every group and by the
 * comparator.
 */
package com.belratix.dolphin.drive;

import android.util.Log;

import com.belratix.dolphin.drive.geometry.Plane;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class TextureModelGroup {
	/**
	 * Written by sortVerticesByCamera just before sorting and read by the comparator.
	 */
	protected static Plane cameraPlane = new Plane();

    /**
     * Maps each key to its start index and vertex count in interleavedVertexArray.
     */
    protected Map<Integer,MetaModelInfo> vertexKeyToMetaInfo = new HashMap<Integer, MetaModelInfo>();

	/**
	 * Keys start at 100 and only grow, so a deleted or cleared key is never handed out again.
	 */
	protected int nextVertexKey = 100;
	/**
	 * Marks the end of the used region, holes included; pointCount counts only live vertices, so
	 * the two differ after deletes.
	 */
	protected int nextStartIndex = 0;
	protected int maxIndex = 1000;
	protected int pointCount = 0;

	/**
	 * draw rebuilds its buffers only while this is set.
	 */
	protected boolean cacheIsDirty = true;

	protected InterleavedVertex[] interleavedVertexArray;

	public boolean shouldSort;

	public boolean ztest;
	public boolean zwrite;
	public boolean alphaBlend;

	public int layer = 0;

	public TextureModelGroup() {
		interleavedVertexArray = new InterleavedVertex[maxIndex];

		shouldSort = false;

		ztest = true;
		zwrite = true;
		alphaBlend = false;
	}

	public String toString() {
		return "TextureModelGroup[vertextToMetaInfo=" + vertexKeyToMetaInfo.size() +
				",pointCount=" + pointCount +
				",nextVertexKey=" + nextVertexKey +
				",nextStartIndex=" + nextStartIndex +
				",maxIndex=" + maxIndex +
				"]";
	}

	/**
	 * Releases every model and resets the array at the current maxIndex, so capacity is not
	 * reduced.
	 */
	public void metaInfoRemoveAllObjects() {
		for (MetaModelInfo mi : vertexKeyToMetaInfo.values()) {
			mi.release();
		}
		vertexKeyToMetaInfo.clear();
		interleavedVertexArray = new InterleavedVertex[maxIndex];
		pointCount = 0;
		nextStartIndex = 0;
		cacheIsDirty = true;
	}

	/**
	 * Copies each live range back to back, in HashMap iteration order, and updates its startIndex.
	 * For example, a deleted range [0,3) followed by a live range [3,9) leaves the live one at
	 * [0,6) with nextStartIndex 6. newMaxIndex must hold every live vertex.
	 */
	protected void resize(int newMaxIndex) {
		InterleavedVertex[] newPoints = new InterleavedVertex[newMaxIndex];
		int newPointCount = 0;

		for (Map.Entry<Integer,MetaModelInfo> me : vertexKeyToMetaInfo.entrySet()) {
			MetaModelInfo mi = me.getValue();

			int oldStartIndex = mi.startIndex;
			mi.startIndex = newPointCount;
			for (int i = oldStartIndex; i < (mi.numPoints + oldStartIndex); ++i) {
				newPoints[newPointCount++] = interleavedVertexArray[i];
			}

		}

		interleavedVertexArray = newPoints;

		maxIndex = newMaxIndex;
		pointCount = newPointCount;
		nextStartIndex = newPointCount;
		cacheIsDirty = true;
	}

	/**
	 * Sums the live counts and resizes, to at least 1000 slots, only when the sum differs from
	 * pointCount.
	 */
	public void compact() {
		int requiredMaxIndex = 0;

		for(Map.Entry<Integer,MetaModelInfo> me : vertexKeyToMetaInfo.entrySet()) {
			MetaModelInfo mi = me.getValue();
			requiredMaxIndex += mi.numPoints;
		}

		if (requiredMaxIndex != pointCount) {
			if (requiredMaxIndex < 1000) {
				requiredMaxIndex = 1000;
			}
			resize(requiredMaxIndex);
		}
	}

	/**
	 * Grows when the range would reach maxIndex, to the larger of the exact need and double the
	 * size. For example, 990 plus 30 against 1000 gives max(1020, 2000) = 2000. Because resize
	 * repacks first, the new range starts after the compacted data. Its slots stay null until
	 * filled.
	 */
	public int requestVertexKeyWithNumberOfVertices(int modelNumberOfPoints) {
		if ((nextStartIndex + modelNumberOfPoints) >= maxIndex) {
			resize(Math.max(nextStartIndex + modelNumberOfPoints, maxIndex * 2));
		}

		int vertexKey = nextVertexKey;
		nextVertexKey++;

		MetaModelInfo modelInfo = new MetaModelInfo();

		modelInfo.startIndex = nextStartIndex;
		modelInfo.numPoints = modelNumberOfPoints;

		vertexKeyToMetaInfo.put(vertexKey, modelInfo);

		nextStartIndex += modelNumberOfPoints;
		pointCount += modelNumberOfPoints;

		return vertexKey;
	}

	/**
	 * Returns null for an unknown key. Otherwise it returns the array's own vertex references, cut
	 * short at the array's end.
	 */
	public List<InterleavedVertex> rawDataForVertexKey(int vertexKey) {
		MetaModelInfo mi = vertexKeyToMetaInfo.get(new Integer(vertexKey));
		List<InterleavedVertex> vertexVector = null;
		if (mi != null) {
			vertexVector = new ArrayList<InterleavedVertex>(mi.numPoints);
			for (int i = 0; (i < mi.numPoints) && (mi.startIndex + i < interleavedVertexArray.length); i++)
				vertexVector.add(interleavedVertexArray[mi.startIndex + i]);
		}
		return vertexVector;
	}

	/**
	 * Writes up to the list's size, bounded only by the array's length, so callers pass at most
	 * numPoints vertices. The dirty flag is set even for an unknown key.
	 */
	public void setVertexArrayForKey(int vertexKey, List<InterleavedVertex> vertexVector) {
		MetaModelInfo mi = vertexKeyToMetaInfo.get(vertexKey);
		if(mi != null) {
			for(int i = 0; i < vertexVector.size() && (mi.startIndex + i) < interleavedVertexArray.length; i++) {
				interleavedVertexArray[mi.startIndex + i] = vertexVector.get(i);
			}
		}

		cacheIsDirty = true;
	}

	/**
	 * nextStartIndex is not lowered, so the freed slots are reused only after a resize.
	 */
	public void deleteVertexKey(int vertexKey) {
		MetaModelInfo mi = vertexKeyToMetaInfo.get(vertexKey);
		if (mi != null) {
			for (int i = mi.startIndex; i < (mi.startIndex + mi.numPoints); ++i) {
				interleavedVertexArray[i] = null;
			}
			pointCount -= mi.numPoints;
			vertexKeyToMetaInfo.remove(vertexKey);
			cacheIsDirty = true;
		} else {
			Log.d("Storm8", "TextureModelGroup.deleteVertexKey(" + vertexKey + ") was passed an invalid key");
		}
	}

	FloatBuffer vertBuff;
	FloatBuffer texBuff;

	FloatBuffer colorBuff;
	ByteBuffer textureBuffer;
	ByteBuffer vertexBuffer;
	ByteBuffer colorBuffer;

	/**
	 * Ranks triangles by the distance of their centroids from cameraPlane, farther ones first, and
	 * never returns 0. The two scratch centres are shared, so comparisons must not run on two
	 * threads at once.
	 */
	public static final Comparator<TriangleVertices> triangleVerticesComparator = new Comparator<TriangleVertices>() {
		private final Vertex center0 = Vertex.make();
		private final Vertex center1 = Vertex.make();

		@Override
		public int compare(TriangleVertices lhs, TriangleVertices rhs) {
			center0.x = (lhs.vertices[0].x + lhs.vertices[1].x + lhs.vertices[2].x) / 3;
			center0.y = (lhs.vertices[0].y + lhs.vertices[1].y + lhs.vertices[2].y) / 3;
			center0.z = (lhs.vertices[0].z + lhs.vertices[1].z + lhs.vertices[2].z) / 3;

			center1.x = (rhs.vertices[0].x + rhs.vertices[1].x + rhs.vertices[2].x) / 3;
			center1.y = (rhs.vertices[0].y + rhs.vertices[1].y + rhs.vertices[2].y) / 3;
			center1.z = (rhs.vertices[0].z + rhs.vertices[1].z + rhs.vertices[2].z) / 3;

			float distA = cameraPlane.distanceFromPoint(center0);
			float distB = cameraPlane.distanceFromPoint(center1);

			if (distA < distB)
				return 1;
			else
				return -1;
		}

	};

	class TriangleVertices {
		InterleavedVertex vertices[];

		public TriangleVertices() {
			vertices = new InterleavedVertex[3];

		}
	}

	/**
	 * Repacks first when holes exist, so that triangles sit in consecutive triples from index 0.
	 * Leftover vertices beyond a multiple of three are not moved. If the sort throws, the list is
	 * written back in whatever order it holds.
	 */
	private void sortVerticesByCamera() {
		if (nextStartIndex != pointCount) {
			resize(maxIndex);
		}

		cameraPlane.normal = DriveEngine.currentScene.camera.forwardVector;
		cameraPlane.origin = DriveEngine.currentScene.camera.position;

		if (pointCount % 3 != 0) {
			System.err.println("Wrong number of vertices");
		}

		int triangleNum = pointCount / 3;

		ArrayList<TriangleVertices> triangleArray = new ArrayList<TriangleVertices>(triangleNum);

		for (int i = 0; i < triangleNum; i++) {
			TriangleVertices toAdd = new TriangleVertices();
			toAdd.vertices[0] = interleavedVertexArray[i * 3];
			toAdd.vertices[1] = interleavedVertexArray[i * 3 + 1];
			toAdd.vertices[2] = interleavedVertexArray[i * 3 + 2];
			triangleArray.add(i, toAdd);
		}

		try {
			Collections.sort(triangleArray, triangleVerticesComparator);
		} catch (Throwable e) {
			Log.d("Q_TAG", e.toString(), e);
		}

		for (int i = 0; i < triangleNum; i++) {
			interleavedVertexArray[i * 3] = triangleArray.get(i).vertices[0];
			interleavedVertexArray[i * 3 + 1] = triangleArray.get(i).vertices[1];
			interleavedVertexArray[i * 3 + 2] = triangleArray.get(i).vertices[2];
		}
		Log.d("Q_TAG", "Sorted result:");

	}

	private void printVertices() {
		for (int i = 0; i < pointCount; i++) {
			Log.d("Q_TAG", String.format("x:%f y:%f z:%f", interleavedVertexArray[i].x, interleavedVertexArray[i].y,
					interleavedVertexArray[i].z));
		}
	}

	/**
	 * When dirty, allocates native-order buffers of 12, 8 and 16 bytes per point; for example, 6
	 * points give 72, 48 and 96 bytes. Sorting happens before the fill so the buffers follow the
	 * sorted order. Null slots are skipped, colour is divided by 255 and alpha is fixed at 1.
	 * Writes use absolute indices, so each buffer's position stays 0 for the GL pointers.
	 */
	public void draw() {

		int vpos = 0;
		int tpos = 0;
		int cpos = 0;

		if (cacheIsDirty == true) {
			vertexBuffer = ByteBuffer.allocateDirect(pointCount * 3 * 4);
			vertexBuffer.order(ByteOrder.nativeOrder());

			textureBuffer = ByteBuffer.allocateDirect(pointCount * 2 * 4);
			textureBuffer.order(ByteOrder.nativeOrder());

			colorBuffer = ByteBuffer.allocateDirect(pointCount * 4 * 4);
			colorBuffer.order(ByteOrder.nativeOrder());

			vertBuff = vertexBuffer.asFloatBuffer();
			texBuff = textureBuffer.asFloatBuffer();

			colorBuff = colorBuffer.asFloatBuffer();

			if (shouldSort) {
				sortVerticesByCamera();
			}

			for (int i = 0; i < interleavedVertexArray.length; ++i) {
				if (interleavedVertexArray[i] != null) {
					vertBuff.put(vpos++, interleavedVertexArray[i].x);
					vertBuff.put(vpos++, interleavedVertexArray[i].y);
					vertBuff.put(vpos++, interleavedVertexArray[i].z);

					texBuff.put(tpos++, interleavedVertexArray[i].u);
					texBuff.put(tpos++, interleavedVertexArray[i].v);

					colorBuff.put(cpos++, interleavedVertexArray[i].r / 255f);
					colorBuff.put(cpos++, interleavedVertexArray[i].g / 255f);
					colorBuff.put(cpos++, interleavedVertexArray[i].b / 255f);
					colorBuff.put(cpos++, 1f);
				}
			}

			cacheIsDirty = false;
		}

		GLWrapper.SetState(20, ztest);
		GLWrapper.SetState(21, zwrite);

		// Both state ids 0 and 1 follow alphaBlend together.
		if (alphaBlend) {
			GLWrapper.SetState(0, true);
			GLWrapper.SetState(1, true);
		} else {
			GLWrapper.SetState(0, false);
			GLWrapper.SetState(1, false);
		}

		// Draws pointCount vertices as triangles and afterwards disables only the colour array;
		// the vertex and texture-coordinate arrays stay enabled.
		GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		GLWrapper.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertBuff);
		GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuff);
		GLWrapper.gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuff);
		GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLES, 0, pointCount);
		GLWrapper.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
}
