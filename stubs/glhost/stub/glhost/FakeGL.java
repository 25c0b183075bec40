// Stand-in for the device's OpenGL ES 1.1 driver under Robolectric: a java.lang.reflect.Proxy implementing GL11 and
// GL11Ext. It draws nothing: calls return 0/false/"" , names from glGen* are handed out in turn, and glGetIntegerv
// answers GL_MAX_TEXTURE_SIZE.
package stub.glhost;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class FakeGL {
	static final int MAX_TEXTURE_SIZE = 2048;

	public static GL10 create() {
		final int[] nextName = { 1 };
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
}
