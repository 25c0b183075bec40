/*
 * Holds a plane as a point on it plus a normal, and evaluates n·P + d for a point P.
 */
package com.belratix.dolphin.drive.geometry;

public class Plane
{
	public Vertex origin;
	public Vertex normal;
	
	public Plane()
	{
		origin = Vertex.make();
		normal = Vertex.make();
		
	}

	float distanceFromOrigin()
	{
		// Gives d = -(n·origin), so the origin point itself evaluates to zero.
		return -(normal.x * origin.x + normal.y * origin.y + normal.z * origin.z);
	}
	
	public float distanceFromPoint(Vertex P)
	{
		float origin_distance = distanceFromOrigin();
		
		return (normal.x * P.x + normal.y * P.y + normal.z * P.z) + origin_distance;
	}
}
