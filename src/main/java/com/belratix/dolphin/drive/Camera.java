/*
 * Maintains a game camera that eases its look-at target and eye distance toward requested values
 * each frame, then loads the resulting projection and view into OpenGL ES 1.x fixed-function
 * state. setupNextFrame drives the frame. animate updates the screen angle, eases zoom, clamps the
 * focus, and recomputes the eye position and clip planes for the chosen CameraType. setupOpenGL
 * then builds the matrices and caches them along with the camera's right, up and forward axes.
 * getRay, screenCoordinatesForVertex and the quad builders read those cached values, so their
 * results reflect the last setupOpenGL call. Input handlers mostly steer it through setFocus,
 * setZoomDiff and the setters, which set targets that later frames ease toward.
 */
package com.belratix.dolphin.drive;

import android.graphics.Point;
import android.util.Log;

import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Matrix3x3;
import com.belratix.dolphin.drive.geometry.Matrix4x4;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Quaternion;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Camera {
 public enum CameraType {
  Camera3d,
  Camera2d,
  CameraIsometric
 }
 /**
  * Static, so it is shared by every Camera; each constructor resets it to 1.2, and constrainZoom
  * uses it to let contentZoom exceed zoomMax.
  */
 static public float zoomMaxModifier;
 
 /**
  * Scratch vectors that getCameraFacingQuad overwrites on each call; they are shared across
  * instances, so those calls must not overlap.
  */
 private static final Vertex directionVectorRight = Vertex.make();
 private static final Vertex directionVectorUp    = Vertex.make();
 private static final Vertex quadCenter           = Vertex.make();
 
 private static final Quaternion q1 = new Quaternion();

 /**
  * Multiplier that zoomMultiplier applies at screen angles 0 and 180, pulling the eye further back
  * than at 90 and 270.
  */
 final float kPortraitAdjust   = 1.744186f;
 
 float animateToZoom;
 Point bounds;
 
 /**
  * Rotation of the projection about the screen's z axis, in degrees, kept within [0, 360) because
  * aspectRatio and zoomMultiplier only blend over that range.
  */
 float       screenAngle;              
 float       startAngle;          
 int         orientation;
 double      oreintationAnimateStartTime;
 double      orientationAnimateDuration;
 Matrix4x4    projection = new Matrix4x4();
 Matrix4x4    modelView  = new Matrix4x4();
 
 public final Vertex    animateToPosition = Vertex.make();
 public final Vertex    position          = Vertex.make();
 public final Vertex    target            = Vertex.make();
 public final Vertex    rightVector       = Vertex.make();
 public final Vertex    upVector          = Vertex.make();
 public final Vertex    forwardVector     = Vertex.make();
 Vertex    temp = Vertex.make();

 Frustum  frustum = new Frustum();
 /**
  * Zoom requested by pinch gestures; setZoomDiff scales and clamps it, then copies it to
  * animateToZoom, which zoom eases toward.
  */
 float    contentZoom;
 float    maxBoundsModifier;
 float    minBoundsModifier;
 private float    zoomSpeed;
 private float    translateSpeed;
 float    scrollBorder;
 float    zoomMin;
 float    zoom;
 float    zoomMax;
 private float    nearPlaneModifier;
 private float    farPlaneModifier;
 private boolean  is3d;
 private boolean  edgeRestrictionDisabled;
 
 private float    isometricAngle;
 public float     cameraSlope;
 public CameraType cameraType;

 public void setIs3d(boolean is3d) {
  this.is3d = is3d;
 }

 public Camera() {
  frustum.nearPlane    = 0.0f;
  frustum.farPlane     = 900.0f;

  contentZoom          = 300.0f;
  maxBoundsModifier    = 0.0f;
  minBoundsModifier    = 0.0f;
  zoomSpeed            = 0.2f;
  translateSpeed       = 0.4f;
  scrollBorder    = 2.0f;

  position.set(40.0f, 50.0f, 40.0f);
  target.set(0.0f, 0.0f, 0.0f);
  // With a largest dimension of 800 this gives zoomMin 300 and a starting zoom of 336, so
  // GLWrapper must already report the screen size here.
  zoomMin = GLWrapper.largestDimension()*0.375f;
  zoom    = GLWrapper.largestDimension()*0.42f;
  zoomMax = 800.0f;
  
  zoomMaxModifier = 1.2f;
  
  isometricAngle = -45.0f;
  cameraSlope    = 0.5f;
  
  cameraType   = CameraType.CameraIsometric;
 }

 void updateCameraAngle() {
  double t = 0;
  float target = targetAngleForCurrentOrientation();
  // t stays 0, so screenAngle takes the target directly only when orientationAnimateDuration is
  // zero or negative; otherwise it is blended from startAngle.
  if (t >= orientationAnimateDuration) {
   screenAngle = target; 
  } else {
   float p = (float)(t / orientationAnimateDuration);
   float sa = Math.abs(target - startAngle), dir = 1.0f;
   if (target > startAngle) {
    if (sa >= 180.0f) {
     dir = -1.0f;
     sa = 360.0f - sa;
    }
   } else {
    if (sa < 180.0f)
     dir = -1.0f;
    else
     sa = 360.0f - sa;
   }
   sa = dir*sa*p;
   screenAngle = startAngle + sa;
   // Wraps the blended angle back into [0, 360).
   if (screenAngle >= 360.0f) {
    screenAngle = screenAngle - 360.0f;
   } else if (screenAngle < 0.0f) {
    screenAngle = screenAngle + 360.0f;
   }
  }
 }
 
 public void setNearPlane(float nearPlane) {
  frustum.nearPlane = nearPlane;
 }
 public void setFarPlane(float farPlane) {
  frustum.farPlane = farPlane;
 }
 
 public float nearPlane() {
  // The floor keeps the near plane strictly positive, which glFrustumf requires even when
  // nearPlaneModifier is negative.
  return Math.max(frustum.nearPlane + nearPlaneModifier, Float.MIN_VALUE);
 }
 
 public float farPlane() {
  // Forces far to stay beyond near so the frustum depth range never collapses.
  float fp = Math.max(frustum.farPlane + farPlaneModifier, nearPlane() + Float.MIN_VALUE);
  return fp;
 }
 
 private void updateFrustum() {
  Vertex eyeVector;
  if (translateSpeed <= 0.0f)
   translateSpeed = 0.4f;
  // Eases target a fixed fraction of the remaining distance each frame: with speed 0.4, moving
  // from x 0 toward 10 gives 4, then 7.6, and so on.
  target.set(target.add( (animateToPosition.subtract(target)).multiply(translateSpeed) ));
  // Ties eye distance to orientation, since zoomMultiplier depends on screenAngle.
  float adjZoom = this.zoom * zoomMultiplier();
  switch (cameraType) {
  case Camera3d:
   setFovD(45.0f);
   break;
  case Camera2d:
   // A 1-degree field of view makes the perspective nearly parallel; the eye then sits straight
   // above target at height adjZoom.
   setFovD(1.0f);
   position.set(target);
   position.y = adjZoom;
   break;
  case CameraIsometric:
  {
   if (this.is3d) {
    setFovD(25.0f);
   }
   else {
    setFovD(1.0f);
   }
   // Converts isometricAngle from degrees to radians and adds 45 degrees; with the default -45 the
   // angle is 0.
   float angle = (float)(Math.PI/4.0 + this.isometricAngle*0.017453292519943295);
   // For angle 0, slope 0.5 and adjZoom 100, x and y are both 50 and z is 50, so the eye offset is
   // equal on all three axes.
   float x = (float)(Math.cos(angle) - Math.sin(angle)) * (this.cameraSlope * adjZoom);
   float y = (float)(Math.sin(angle) + Math.cos(angle)) * (this.cameraSlope * adjZoom);
   float z = adjZoom * (1.0f - this.cameraSlope);
   // z is passed as the vertical component here, so the isometric height comes from 1 -
   // cameraSlope.
   eyeVector = Vertex.make(x, z, y);
   if (this.is3d) {
    eyeVector.setLength(-adjZoom/this.frustum.fovD);
   } else {
    eyeVector.setLength(-adjZoom);
   }
   // Places the eye at target minus the scaled offset vector.
   position.set(target.subtract(eyeVector));
   float d = target.distance(position);
   // Fits a 100-unit depth window around the target. For d = 100, near becomes 71, far 171, then
   // near 61, leaving 10 units of slack in front.
   if (d > 29.0) {
    frustum.nearPlane = d  - 29.0f;
   }
   frustum.farPlane = frustum.nearPlane+100.0f;
   frustum.nearPlane-=10.0f;
   // 3D isometric mode discards that window and uses fixed planes of 1 and 500.
   if (this.is3d) {
    frustum.nearPlane = 1.0f;
    frustum.farPlane = 500.0f;
   }
  }
  break;
  
  }
 }
 
 public void updateTargetZoom() {
  if (zoomSpeed <= 0.0f)
   zoomSpeed = 0.05f;
  // Exponential easing: with zoom 200, target 300 and speed 0.2, the next zoom is 220.
  zoom+=(animateToZoom - zoom)*zoomSpeed;
  if (!RootAppBase.FARM_STORY() || GameContext.instance().userInfo.getLevel() >= 3)
   this.setFocus(this.animateToPosition, DriveEngine.currentScene.touchInProgress);
  // bounds must be set before the first frame. For bounds 20 by 30, zoomMax becomes 30 * 1.41 * 45
  // = 1903.5 before clamping to between zoomMin and six times zoomMin.
  int maxBounds = Math.max(bounds.x, bounds.y);
  if (maxBounds < 3) maxBounds = 3;
  zoomMax = maxBounds*1.41f*45.0f;
  if (zoomMax < zoomMin)
   zoomMax = zoomMin;
  if (zoomMax > zoomMin*6.0f)
   zoomMax = zoomMin*6.0f;
 }

 
 /**
  * The order matters: zoomMultiplier reads screenAngle, and updateFrustum reads the zoom and
  * animateToPosition produced by the first two steps.
  */
 void animate(double secondsPassed) {
  updateCameraAngle();
  updateTargetZoom();
  updateFrustum();
 }

 /**
  * Blends linearly between the portrait aspect at 0 and 180 and the landscape aspect at 90 and
  * 270. With a landscapeAspect of 1.5, angle 45 gives 0.667 + 0.833 * 0.5 = 1.083.
  */
 public float aspectRatio() {
  float ar1 = ScreenMetrics.landscapeAspect;
  float ar2 = 1.0f/ScreenMetrics.landscapeAspect;
  float ar3 = 0.0f;
  if (screenAngle >= 0.0 && screenAngle < 90.0) {
   ar3 = ar2 + (ar1 - ar2)*screenAngle/90.0f;
  } else if (screenAngle >= 90.0 && screenAngle < 180.0) {
   ar3 = ar1 + (ar2 - ar1)*(screenAngle - 90.0f)/90.0f;
  } else if (screenAngle >= 180.0 && screenAngle < 270.0) {
   ar3 = ar2 + (ar1 - ar2)*(screenAngle - 180.0f)/90.0f;
  } else if (screenAngle >= 270.0) {
   ar3 = ar1 + (ar2 - ar1)*(screenAngle - 270.0f)/90.0f;
  }
  return ar3;
 }
 

 /**
  * Builds a look-at view from rotations and a translation on the current GL matrix. It applies
  * nothing when from equals to, and uses a fixed 90-degree pitch when the eye is straight above or
  * below.
  */
 void lookFrom(Vertex from, Vertex to) {
  GL11 g = GLWrapper.gl;
  float xdiff = from.x - to.x;
  float ydiff = from.y - to.y;
  float zdiff = from.z - to.z;
  if (xdiff == ydiff && ydiff == zdiff && zdiff == 0.0f) {
   return;
  }
  if (xdiff == zdiff && zdiff == 0.0f) {
   if (ydiff < 0)
    g.glRotatef(-90.0f, 1, 0, 0);
   else
    g.glRotatef(90.0f, 1, 0, 0);
   if (cameraType == CameraType.Camera2d)
    g.glTranslatef(-from.x, -from.y, from.z);
   else
    g.glTranslatef(-from.x, -from.y, -from.z);
  } else {
   float xzdist;
   if (xdiff == 0.0f)
    xzdist = zdiff;
   else
    xzdist = (float)Math.hypot(xdiff, zdiff);
   float len;
   if (ydiff == 0.0f)
    len = xzdist;
   else
    len = (float)Math.hypot(ydiff, xzdist);
   if (zdiff == 0.0f)
    len = (float)Math.hypot(xdiff, ydiff);
   
   // Pitch in degrees (57.295776 is 180/pi). For from (0, 10, 10) and to the origin, xzdist is 10
   // and len is 14.14, giving a pitch of 45 and a yaw of 0.
   float r1 = 57.295776f * (float)Math.asin( ydiff / len );
   float r2 = 57.295776f * (float)Math.asin( xdiff / xzdist );
   g.glRotatef(r1, 1, 0, 0);
   // The asin yaw only covers half a turn, so the sign of zdiff picks which hemisphere the
   // rotation is mirrored into.
   if (zdiff < 0.0f)
    g.glRotatef(r2+180.0f, 0, 1, 0);
   else
    g.glRotatef(360.0f-r2, 0, 1, 0);
   g.glTranslatef(-from.x, -from.y, -from.z);
  }
 }

 void setupOpenGL() {
  if (GLWrapper.gl == null) return;
  
  // The screen rotation is applied to the projection, so the world view itself stays unrotated.
  GLWrapper.gl.glMatrixMode(GL10.GL_PROJECTION);
  GLWrapper.gl.glLoadIdentity();
  GLWrapper.gl.glRotatef(screenAngle, 0, 0, 1);
  // Half-height of the near plane from the vertical field of view; the half-width scales it by the
  // current blended aspect.
  float top = (float)Math.tan(frustum.fovR()/2.0f) * nearPlane();
  float right = top * aspectRatio();
  GLWrapper.gl.glFrustumf(-right, right, -top, top, nearPlane(), farPlane());
  // Caches the projection for screenCoordinatesForVertex; modelView is cached below for getRay and
  // the quad builders.
  projection.loadFrom(GL11.GL_PROJECTION_MATRIX);
  GLWrapper.gl.glMatrixMode(GL10.GL_MODELVIEW);
  GLWrapper.gl.glLoadIdentity();
  lookFrom(position, target);
  modelView.loadFrom(GL11.GL_MODELVIEW_MATRIX);
  float[] modelview = modelView.data;
  // The matrices are column-major, so elements 0, 4 and 8 form the first row of the view rotation,
  // which is the camera's x axis in world space. The next two groups give the y and z axes.
  rightVector.x = modelview[0];
  rightVector.y = modelview[4];
  rightVector.z = modelview[8];
  rightVector.normalize();
  
  upVector.x = modelview[1];
  upVector.y = modelview[5];
  upVector.z = modelview[9];
  upVector.normalize();
   
  forwardVector.x = modelview[2];
  forwardVector.y = modelview[6];
  forwardVector.z = modelview[10];
  forwardVector.normalize();
  
 }
 
 void setupNextFrame(double secondsPassed) {
  animate(secondsPassed);
  setupOpenGL();
 }
 
 void setFovD(float degrees) {
  frustum.fovD = degrees;
 }

 float fovD() {
  return frustum.fovD;
 }

 /**
  * Converts a screen pixel into a world-space ray that starts at the eye and runs past the far
  * plane, for picking.
  */
 public Line getRay(Point point) {
  float x = point.x;
  float y = point.y;
  
  float height = ScreenMetrics.orientedHeight();
  float width = ScreenMetrics.orientedWidth();
  float ar = height/width;
  // Maps pixels to [-1, 1] with y flipped: on an 800 by 480 screen, pixel (400, 240) becomes x 0
  // and y about -0.004.
  x-=(width/2.0f);
  y = height - 1.0f - y - (height / 2.0f);
  x/=(width/2.0f);
  y/=(height/2.0f);
  // Uses a near distance of at least 1 so the ray direction never degenerates when the near plane
  // is tiny.
  float nearPlane = Math.max(1.0f,nearPlane());
  float near_height = nearPlane * (float)Math.tan(frustum.fovR()/2.0);
  // Dividing by ar (height/width) widens the x extent by the screen's width-to-height ratio; w 0
  // marks a direction rather than a point.
  float[] rayp = new float[] { x*near_height/ar, y*near_height, -nearPlane, 0.0f };
  
  float[] ray_start_point = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
  Line r = new Line();
  r.start.x = ray_start_point[0];
  r.start.y = ray_start_point[1];
  r.start.z = ray_start_point[2];
  r.end.x = rayp[0];
  r.end.y = rayp[1];
  r.end.z = rayp[2];
  // Copies the view rotation transposed, which inverts it because it is a pure rotation.
  Matrix3x3 rot_m = new Matrix3x3();
  rot_m.data[0] = modelView.data[0];
  rot_m.data[1] = modelView.data[4];
  rot_m.data[2] = modelView.data[8];
  rot_m.data[3] = modelView.data[1];
  rot_m.data[4] = modelView.data[5];
  rot_m.data[5] = modelView.data[9];
  rot_m.data[6] = modelView.data[2];
  rot_m.data[7] = modelView.data[6];
  rot_m.data[8] = modelView.data[10];
  Vertex t = Vertex.make();
  t.x = modelView.data[12];
  t.y = modelView.data[13];
  t.z = modelView.data[14];
  t = rot_m.transformVertex3x3(t);
  Matrix4x4 m_t = new Matrix4x4();
  m_t.zero();
  m_t.data[0] = rot_m.data[0];
  m_t.data[1] = rot_m.data[1];
  m_t.data[2] = rot_m.data[2];
  m_t.data[4] = rot_m.data[3];
  m_t.data[5] = rot_m.data[4];
  m_t.data[6] = rot_m.data[5];
  m_t.data[8] = rot_m.data[6];
  m_t.data[9] = rot_m.data[7];
  m_t.data[10] = rot_m.data[8];
  // Together with the transposed rotation, this inverse view matrix maps the eye-space origin to
  // the camera's world position.
  m_t.data[12] = -t.x;
  m_t.data[13] = -t.y;
  m_t.data[14] = -t.z;
  m_t.data[15] = 1.0f;
  r.start = m_t.transformVertex4x4(r.start);
  // The direction is only rotated, then scaled to twice the far distance and added to the start.
  r.end = m_t.rotateVertex4x4(r.end);
  r.end = r.start.add(r.end.multiply(farPlane()).multiply(2.0f));
  return r;
 }

 /**
  * Reads whatever matrices are current in GL, so call it after setupOpenGL and before other matrix
  * changes; sphereInFrustum tests against the planes computed here.
  */
 public void calculateFrustum() {
  float[] P = new float[16];
  float[] M = new float[16];
  FloatBuffer pBuff = FloatBuffer.wrap(P);
  FloatBuffer mBuff = FloatBuffer.wrap(M);
  GLWrapper.gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, pBuff);
  GLWrapper.gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mBuff);
  this.frustum.calculate(P, M);
 }
 
 public boolean sphereInFrustum(Vertex origin, float radius) {
  return this.frustum.intersectsSphere(origin, radius);
 }

 /**
  * Returns clip coordinates from the live GL matrices without dividing by w, so the caller must do
  * the perspective division.
  */
 Vertex projectCoordinate(Vertex v) {
  float[] P = new float[16];
  float[] M = new float[16];
  FloatBuffer pBuff = FloatBuffer.wrap(P);
  FloatBuffer mBuff = FloatBuffer.wrap(M);
  GLWrapper.gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, pBuff);
  GLWrapper.gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mBuff);
  float x = v.x,
         y = v.y,
         z = v.z;
  float x1 = M[0]*x + M[4]*y + M[8] *z + M[12],
   y1 = M[1]*x + M[5]*y + M[9] *z + M[13],
   z1 = M[2]*x + M[6]*y + M[10]*z + M[14],
   w1 = M[3]*x + M[7]*y + M[11]*z + M[15];
  float x2 = P[0]*x1 + P[4]*y1 + P[8] *z1 + P[12]*w1,
   y2 = P[1]*x1 + P[5]*y1 + P[9] *z1 + P[13]*w1,
   z2 = P[2]*x1 + P[6]*y1 + P[10]*z1 + P[14]*w1;
  Vertex r = Vertex.make();
  r.set(x2, y2, z2);
  return r;
 }
 
 public void cameraFacingQuad(CGPoint size, Vertex point, float angle, Quad q) {
  float x = point.x;
  float y = point.y;
  float z = point.z;
  float w = size.x;
  float h = size.y;
  float[] modelview = modelView.data;
  getCameraFacingQuad(x, y, z, w, h, modelview, angle, q);
 }

 /**
  * Builds a rotation about the camera's forward axis for spinning billboards in the view plane.
  */
 Matrix4x4 rotationMatrix(float angle) {
  Quaternion   q1 = new Quaternion();

  q1.create(forwardVector.x, forwardVector.y, forwardVector.z, angle);
  Matrix4x4 m = q1.createMatrix();
  return m;
 }



 /**
  * Returns a fresh billboard quad, with corners ordered from the bottom-left clockwise through the
  * bottom-right, top-right and top-left. It uses the temp field as scratch.
  */
 Quad cameraFacingQuad(Size size, Vertex center, float angle) {
  Vertex right = rightVector.multiply(size.width/2.0f);
  Vertex up    = upVector.multiply(size.height/2.0f);
  if (angle != 0.0f) {
   Matrix4x4 m = rotationMatrix(angle);
   right = m.rotateVertex4x4(right);
   up    = m.rotateVertex4x4(up);
  }
  Quad quad = new Quad();
  center.subtract(right, temp);
  temp.subtract(up, quad.vertex[0]);
  center.add(right, temp);
  temp.subtract(up, quad.vertex[1]);
  center.add(right, temp);
  temp.add(up, quad.vertex[2]);
  center.subtract(right, temp);
  temp.add(up, quad.vertex[3]);
  return quad;
 }
 
 /**
  * Fills q in place, with corners ordered top-left, top-right, bottom-right, bottom-left. For w =
  * h = 2 at the origin with right (1, 0, 0) and up (0, 1, 0), vertex 0 is (-1, 1, 0) with uv (0,
  * 1).
  */
 void getCameraFacingQuad(float x, float y, float z, float w, float h, float[] modelview, float angle, Quad q) {
  directionVectorRight.x = rightVector.x*(w/2.0f);
  directionVectorRight.y = rightVector.y*(w/2.0f);
  directionVectorRight.z = rightVector.z*(w/2.0f);
  
  directionVectorUp.x = upVector.x*(h/2.0f);
  directionVectorUp.y = upVector.y*(h/2.0f);
  directionVectorUp.z = upVector.z*(h/2.0f);
  
  quadCenter.set(x, y, z);
  
  if (angle != 0.0f) {
   q1.create(forwardVector.x, forwardVector.y, forwardVector.z, angle);
   Matrix4x4 m = q1.createMatrix();
   directionVectorRight.set(m.rotateVertex4x4(directionVectorRight));
   directionVectorUp.set(m.rotateVertex4x4(directionVectorUp));
  }
  
  q.vertex[0].x = quadCenter.x - directionVectorRight.x + directionVectorUp.x;
  q.vertex[0].y = quadCenter.y - directionVectorRight.y + directionVectorUp.y;
  q.vertex[0].z = quadCenter.z - directionVectorRight.z + directionVectorUp.z;
  q.vertex[1].x = quadCenter.x + directionVectorRight.x + directionVectorUp.x;
  q.vertex[1].y = quadCenter.y + directionVectorRight.y + directionVectorUp.y;
  q.vertex[1].z = quadCenter.z + directionVectorRight.z + directionVectorUp.z;
  q.vertex[2].x = quadCenter.x + directionVectorRight.x - directionVectorUp.x;
  q.vertex[2].y = quadCenter.y + directionVectorRight.y - directionVectorUp.y;
  q.vertex[2].z = quadCenter.z + directionVectorRight.z - directionVectorUp.z;
  q.vertex[3].x = quadCenter.x - directionVectorRight.x - directionVectorUp.x;
  q.vertex[3].y = quadCenter.y - directionVectorRight.y - directionVectorUp.y;
  q.vertex[3].z = quadCenter.z - directionVectorRight.z - directionVectorUp.z;

  q.u[0] = 0.0f; q.v[0] = 1.0f;
  q.u[1] = 1.0f; q.v[1] = 1.0f;
  q.u[2] = 1.0f; q.v[2] = 0.0f;
  q.u[3] = 0.0f; q.v[3] = 0.0f;
 }
 
 /**
  * Projects with the viewport at origin (0, 0) and the oriented size, then flips y so 0 is the top
  * row. On failure it only logs, and the point is built from whatever outf holds.
  */
 CGPoint screenCoordinatesForVertex(Vertex v) {
  int w  = ScreenMetrics.orientedWidth();
  int h  = ScreenMetrics.orientedHeight();
  float[] P = projection.data;
  float[] M = modelView.data;
  float[] outf = new float[3];
  int[] viewport = new int[4];
  viewport[2] = w;
  viewport[3] = h;
  if (Projection.glhProjectf(v.x, v.y, v.z, M, P, viewport, outf) == 0) {
   Log.d("Storm8", "Camera::GetScreenCoordinates failed!");
  }
  CGPoint r = new CGPoint(outf[0], h-1-outf[1]);
  return r;
 }
 
 CGPoint getScreenCoordinates(Vertex v, float[] modelViewMatrix, float[] perspectiveMatrix, int[] viewPort) {
  float[] outf = new float[3];
  Projection.glhProjectf(v.x, v.y, v.z, modelViewMatrix, perspectiveMatrix, viewPort, outf);
  float w  = ScreenMetrics.orientedWidth();
  float h  = ScreenMetrics.orientedHeight();
  // Swaps and flips both projected axes, which turns the result by 90 degrees relative to
  // screenCoordinatesForVertex.
  CGPoint r = new CGPoint(w - 1.0f - outf[1], h - 1.0f - outf[0]);
  return r;
 }
 
 float targetAngleForCurrentOrientation() {
   float target;
   switch (orientation) {
   case 1:
    target = 0.0f;
    break;
   case 2:
    target = 180.0f;
    break;
   case 3:
    target = 270.0f;
    break;
   case 4:
    target = 90.0f;
    break;
   default:
    target = 0.0f;
    break;
   }
   return target;
 }
 
 void setOrientation(int newOrientation, double duration) {
  orientation = newOrientation;
 }
 
 void setOrientation(int newOrientation) {
  setOrientation(newOrientation, 0.0);
 }
 
 /**
  * Writes the next focus into animateToPosition with y zeroed. Only the isometric type clamps it,
  * and only while edge restriction is enabled.
  */
 public void setFocus(Vertex point, boolean touched) {
  float originalPointX = point.x;
  float originalPointZ = point.z;
  float point_x = originalPointX, point_z = originalPointZ;
  float zdiff, linearZoomModifier, border, maxX = 0.0f, maxZ = 0.0f;
  float modifiedWidth, modifiedHeight, modifiedMinBorder;
  if (!edgeRestrictionDisabled) {
   switch (cameraType) {
   case CameraIsometric:
    // zdiff runs from near 0 at close zoom to 1 at zoomMax; the allowed range shrinks toward the
    // map centre as it grows.
    zdiff                = zoom/zoomMax;
    linearZoomModifier   = zoomFactor();
    border = scrollBorder*(1.0f-zdiff+maxBoundsModifier*linearZoomModifier*0.1f);
    if (touched)
     border = scrollBorder;
    modifiedWidth        = (float)bounds.x + maxBoundsModifier*linearZoomModifier;
    modifiedHeight       = (float)bounds.y + maxBoundsModifier*linearZoomModifier;
    modifiedMinBorder    = minBoundsModifier*0.5f + minBoundsModifier*linearZoomModifier*0.5f;
    // For bounds 20 by 20, no modifiers, scrollBorder 2 and zdiff 0.5, the border is 1 and x is
    // limited to [4, 16]. At zdiff 1, both limits meet at 10.
    maxX                 = modifiedWidth-zdiff*modifiedWidth/2.0f+border;
    maxZ                 = modifiedHeight-zdiff*modifiedHeight/2.0f+border;
    float minX           = zdiff*modifiedWidth/2.0f-modifiedMinBorder-border;
    float minZ           = zdiff*modifiedHeight/2.0f-modifiedMinBorder-border;

    // keep the focus inside the specified bounds
    if (originalPointX < minX) {
     point_x = minX;
    }
    if (originalPointZ < minZ) {
     point_z = minZ;
    }
    if (originalPointX > maxX) {
     point_x = maxX;
    }
    if (originalPointZ > maxZ) {
     point_z = maxZ;
    }
    // Without a touch, the focus moves 30% of the way back inside the limits each call, giving a
    // soft edge; during a touch it snaps to the limit.
    if (!touched) {
     float focusAnimationSpeed = 0.3f;
     originalPointX+=(point_x-originalPointX)*focusAnimationSpeed;
     originalPointZ+=(point_z-originalPointZ)*focusAnimationSpeed;
    } else {
     originalPointX = point_x;
     originalPointZ = point_z;
    }
    break;
   default:
    break;
   }
  }
  animateToPosition.set(originalPointX, 0.0f, originalPointZ);
 }
 
 /**
  * Returns 0 at zoomMin and 1 at zoomMax, and is used to scale the bounds modifiers in setFocus.
  */
 public float zoomFactor() {
  return (zoom-zoomMin)/(zoomMax-zoomMin);
 }
 
 void constrainZoom() {
  // Skipped while zoomMax is 0. zoomMin is checked last, so it wins if it exceeds the scaled
  // maximum.
  if (zoomMax != 0.0f) {
   if (contentZoom > zoomMax*zoomMaxModifier)
    contentZoom = zoomMax*zoomMaxModifier;
   if (contentZoom < zoomMin)
    contentZoom = zoomMin;
  }
 }

 /**
  * Ignores non-positive ratios and unknown screen sizes. It also raises the zoom target so it
  * never sits below the new minimum.
  */
 void setZoomMinByRatio(float value)
 {
  if (value > 0.0f) {
   float largestDimension = ScreenMetrics.largestDimension;
   if (largestDimension > 0.0f) {
    zoomMin = (largestDimension*value)/ScreenMetrics.screenSizeRatio();
    if (animateToZoom < zoomMin)
     animateToZoom = zoomMin;
   }
  }
 }

 public void setZoom(float zoom)
 {
  this.zoom = zoom;
 }
 
 public void setAnimateToZoom(float animateToZoom) {
  this.animateToZoom = animateToZoom;
 }
 
 public void setFarPlaneModifier(float farPlaneModifier) {
  this.farPlaneModifier = farPlaneModifier;
 }
 
 /**
  * Applies a pinch factor: contentZoom is scaled, clamped and made the zoom target.
  */
 void setZoomDiff(CGPoint point, float zoomValue) {
  float last_cZoom = contentZoom;
  contentZoom*=zoomValue;
  constrainZoom();
  this.animateToZoom = contentZoom;
  
  // A factor below 1 moves the eye closer, so the focus drifts toward the pinched point. For 400
  // scaled by 0.9 to 360, the shift is 40 * 0.0095 = 0.38 units.
  if (zoomValue < 1.0f) {
   Vertex old_focus = this.animateToPosition;
   Vertex zoom_focus;
   zoom_focus = DriveEngine.currentScene.worldPointFromScreenPoint(point);
   Vertex move_vector = Vertex.make();
   move_vector.x = zoom_focus.x - old_focus.x;
   move_vector.y = zoom_focus.y - old_focus.y;
   move_vector.z = zoom_focus.z - old_focus.z;
   final float diff_mod = 0.0095f;
   move_vector.setLength((last_cZoom-contentZoom)*diff_mod);
   Vertex new_focus = Vertex.make(old_focus.x + move_vector.x, 0.0f, old_focus.z + move_vector.z);
   this.setFocus(new_focus, DriveEngine.currentScene.touchInProgress);
  }
 }

 /**
  * Same angle blend as aspectRatio, running from 1.744186 at 0 and 180 down to 1 at 90 and 270. At
  * 45 it gives about 1.372.
  */
 float zoomMultiplier() {
  float ar1 = kPortraitAdjust;
  float ar2 = 1.0f;
  float ar3 = 1.0f;
  if (screenAngle >= 0.0 && screenAngle < 90.0) {
   ar3 = ar1 + (ar2 - ar1)*screenAngle/90.0f;
  } else if (screenAngle >= 90.0 && screenAngle < 180.0) {
   ar3 = ar2 + (ar1 - ar2)*(screenAngle - 90.0f)/90.0f;
  } else if (screenAngle >= 180.0 && screenAngle < 270.0) {
   ar3 = ar1 + (ar2 - ar1)*(screenAngle - 180.0f)/90.0f;
  } else if (screenAngle >= 270.0) {
   ar3 = ar2 + (ar1 - ar2)*(screenAngle - 270.0f)/90.0f;
  }
  return ar3;
 }
 
 void setMaxBoundsModifier(float value)
 {
  maxBoundsModifier = value;
 }

 void setMinBoundsModifier(float value)
 {
  minBoundsModifier = value;
 }

}
