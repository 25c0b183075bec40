// Stand-in for the device's OpenGL ES 1.1 driver under Robolectric: a java.lang.reflect.Proxy implementing GL11 and
// GL11Ext. It draws nothing: calls return 0/false/"" , names from glGen* are handed out in turn, and glGetIntegerv
// answers GL_MAX_TEXTURE_SIZE. It keeps the matrix stacks (mode, load, multiply, translate, rotate, scale, frustum,
// ortho, push, pop) so that glGetFloatv answers the modelview and projection matrices, as the camera reads them to
// map touches onto the board.
package stub.glhost;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class FakeGL {
	static final int MAX_TEXTURE_SIZE = 2048;

	public static GL10 create() {
		final int[] nextName = { 1 };
		final Matrices matrices = new Matrices();
		return (GL10) Proxy.newProxyInstance(FakeGL.class.getClassLoader(), new Class<?>[] { GL11.class, GL11Ext.class },
				(proxy, method, args) -> {
					String name = method.getName();
					if (method.getDeclaringClass() == Object.class) {
						return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "FakeGL";
					}
					if (name.equals("glGetIntegerv") && args != null && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
						if (args[1] instanceof int[]) {
							((int[]) args[1])[(Integer) args[2]] = MAX_TEXTURE_SIZE;
						} else {
							((IntBuffer) args[1]).put(((IntBuffer) args[1]).position(), MAX_TEXTURE_SIZE);
						}
					} else if (matrices.handle(name, args)) {
						// a matrix call
					} else if (name.startsWith("glGen") && args != null && args.length == 3 && args[1] instanceof int[]) {
						int[] names = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++) {
							names[(Integer) args[2] + i] = nextName[0]++;
						}
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class) {
						return false;
					} else if (type == int.class) {
						return 0;
					} else if (type == float.class) {
						return 0f;
					} else if (type == String.class) {
						return "";
					}
					return null;
				});
	}

	/** The GL matrix stacks (column-major, as GL keeps them). */
	static class Matrices {
		private final Deque<float[]>[] stacks;
		private int mode;

		@SuppressWarnings("unchecked")
		Matrices() {
			stacks = new Deque[3];
			for (int i = 0; i < 3; i++) {
				stacks[i] = new ArrayDeque<float[]>();
				stacks[i].push(identity());
			}
		}

		boolean handle(String name, Object[] args) {
			float[] m = stacks[mode].peek();
			switch (name) {
			case "glMatrixMode":
				mode = Math.max(0, Math.min(2, (Integer) args[0] - GL10.GL_MODELVIEW));
				return true;
			case "glLoadIdentity":
				System.arraycopy(identity(), 0, m, 0, 16);
				return true;
			case "glPushMatrix":
				stacks[mode].push(m.clone());
				return true;
			case "glPopMatrix":
				if (stacks[mode].size() > 1) {
					stacks[mode].pop();
				}
				return true;
			case "glLoadMatrixf":
				System.arraycopy(floats(args), 0, m, 0, 16);
				return true;
			case "glMultMatrixf":
				multiply(m, floats(args));
				return true;
			case "glTranslatef": {
				float[] t = identity();
				t[12] = f(args[0]);
				t[13] = f(args[1]);
				t[14] = f(args[2]);
				multiply(m, t);
				return true;
			}
			case "glScalef": {
				float[] t = identity();
				t[0] = f(args[0]);
				t[5] = f(args[1]);
				t[10] = f(args[2]);
				multiply(m, t);
				return true;
			}
			case "glRotatef":
				multiply(m, rotation(f(args[0]), f(args[1]), f(args[2]), f(args[3])));
				return true;
			case "glFrustumf": {
				float l = f(args[0]), r = f(args[1]), b = f(args[2]), t = f(args[3]), n = f(args[4]), fa = f(args[5]);
				float[] p = new float[16];
				p[0] = 2 * n / (r - l);
				p[5] = 2 * n / (t - b);
				p[8] = (r + l) / (r - l);
				p[9] = (t + b) / (t - b);
				p[10] = -(fa + n) / (fa - n);
				p[11] = -1;
				p[14] = -2 * fa * n / (fa - n);
				multiply(m, p);
				return true;
			}
			case "glOrthof": {
				float l = f(args[0]), r = f(args[1]), b = f(args[2]), t = f(args[3]), n = f(args[4]), fa = f(args[5]);
				float[] p = identity();
				p[0] = 2 / (r - l);
				p[5] = 2 / (t - b);
				p[10] = -2 / (fa - n);
				p[12] = -(r + l) / (r - l);
				p[13] = -(t + b) / (t - b);
				p[14] = -(fa + n) / (fa - n);
				multiply(m, p);
				return true;
			}
			case "glGetFloatv": {
				int which = (Integer) args[0];
				int index = which == GL11.GL_MODELVIEW_MATRIX ? 0 : which == GL11.GL_PROJECTION_MATRIX ? 1 : which == GL11.GL_TEXTURE_MATRIX ? 2 : -1;
				if (index < 0) {
					return false;
				}
				float[] out = stacks[index].peek();
				if (args[1] instanceof float[]) {
					System.arraycopy(out, 0, (float[]) args[1], (Integer) args[2], 16);
				} else {
					FloatBuffer buffer = (FloatBuffer) args[1];
					for (int i = 0; i < 16; i++) {
						buffer.put(buffer.position() + i, out[i]);
					}
				}
				return true;
			}
			default:
				return false;
			}
		}

		private static float f(Object o) {
			return ((Number) o).floatValue();
		}

		private static float[] floats(Object[] args) {
			float[] out = new float[16];
			if (args[0] instanceof float[]) {
				System.arraycopy((float[]) args[0], (Integer) args[1], out, 0, 16);
			} else {
				FloatBuffer buffer = (FloatBuffer) args[0];
				for (int i = 0; i < 16; i++) {
					out[i] = buffer.get(buffer.position() + i);
				}
			}
			return out;
		}

		private static float[] identity() {
			float[] m = new float[16];
			m[0] = m[5] = m[10] = m[15] = 1;
			return m;
		}

		// m = m * t
		private static void multiply(float[] m, float[] t) {
			float[] r = new float[16];
			for (int col = 0; col < 4; col++) {
				for (int row = 0; row < 4; row++) {
					float sum = 0;
					for (int k = 0; k < 4; k++) {
						sum += m[k * 4 + row] * t[col * 4 + k];
					}
					r[col * 4 + row] = sum;
				}
			}
			System.arraycopy(r, 0, m, 0, 16);
		}

		private static float[] rotation(float angle, float x, float y, float z) {
			float len = (float) Math.sqrt(x * x + y * y + z * z);
			float[] r = identity();
			if (len == 0) {
				return r;
			}
			x /= len;
			y /= len;
			z /= len;
			float c = (float) Math.cos(Math.toRadians(angle)), s = (float) Math.sin(Math.toRadians(angle)), nc = 1 - c;
			r[0] = x * x * nc + c;
			r[1] = y * x * nc + z * s;
			r[2] = x * z * nc - y * s;
			r[4] = x * y * nc - z * s;
			r[5] = y * y * nc + c;
			r[6] = y * z * nc + x * s;
			r[8] = x * z * nc + y * s;
			r[9] = y * z * nc - x * s;
			r[10] = z * z * nc + c;
			return r;
		}
	}
}
