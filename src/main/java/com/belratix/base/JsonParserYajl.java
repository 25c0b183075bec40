/*
 * Registers the app's model classes with a native JSON parser, then hands JSON text or files to
 * that parser. The constructor walks every class in AppConfig.nameClassMap and passes the class,
 * each public one-argument method whose name starts with "set", and each public non-final,
 * non-static field to native code, along with a type code and a JVM type signature. The static
 * initializer runs nativeInit once when the class loads, so it always comes before any
 * registration or parse. parse and parseFromFile return the native result only when it is a
 * StormHashMap, and return null otherwise or on any throwable.
 */
package com.belratix.base;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.dolphin.AppBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class JsonParserYajl {
	
	static final String PARSER_TAG = "S8Parser";

	// field types
	static final int UNKNOWN_TYPE = 0x00;
	static final int OBJECT_TYPE = 0x01;
	static final int STRING_TYPE = 0x02;
	static final int ENUM_TYPE = 0x04;

	// primitive field types
	static final int BOOL_TYPE = 0x08;
	static final int INT_TYPE = 0x10;
	static final int LONG_TYPE = 0x20;
	static final int FLOAT_TYPE = 0x40;
	static final int DOUBLE_TYPE = 0x80;

	/**
	 * Isolates the primitive bits so a boxed code such as INT_TYPE + 1 (0x11) still selects its
	 * primitive case when the object bit is not tested first.
	 */
	static final int PRIMITIVE_TYPE_MASK = (BOOL_TYPE | INT_TYPE | LONG_TYPE | FLOAT_TYPE | DOUBLE_TYPE);

	static JsonParserYajl instance = null;

	static native void nativeInit();

	static {
		try {
			nativeInit();
		} catch (Throwable e) {
			Log.e(PARSER_TAG, "nativeInit()", e);
		}
	}

	/**
	 * Lazily creates one shared instance under the class lock, so the costly reflective
	 * registration happens at most once.
	 */
	public static JsonParserYajl instance() {
		synchronized (JsonParserYajl.class) {
			if (instance == null) {
				instance = new JsonParserYajl();
			}
		}
		return instance;
	}

	JsonParserYajl() {
		AppBase.markTime("start setting JsonParserYajl info");
		addClassInfos();
		AppBase.markTime("end setting JsonParserYajl info");
	}

	/**
	 * Maps a class to a type code: int gives 0x10 and Integer gives 0x11, String gives 0x03, any
	 * enum gives 0x05, any other class gives OBJECT_TYPE, and null gives UNKNOWN_TYPE.
	 */
	int classTypeToFieldType(Class<?> cls) {
		if (cls != null) {
			if (cls.isEnum()) {
				return ENUM_TYPE + 1;
			}
			if (cls == boolean.class) {
				return BOOL_TYPE;
			} else if (cls == Boolean.class) {
				return BOOL_TYPE + 1;
			} else if (cls == int.class) {
				return INT_TYPE;
			} else if (cls == Integer.class) {
				return INT_TYPE + 1;
			} else if (cls == long.class) {
				return LONG_TYPE;
			} else if (cls == Long.class) {
				return LONG_TYPE + 1;
			} else if (cls == float.class) {
				return FLOAT_TYPE;
			} else if (cls == Float.class) {
				return FLOAT_TYPE + 1;
			} else if (cls == double.class) {
				return DOUBLE_TYPE;
			} else if (cls == Double.class) {
				return DOUBLE_TYPE + 1;
			} else if (cls == String.class) {
				return STRING_TYPE + 1;
			}
			return OBJECT_TYPE;
		}
		return UNKNOWN_TYPE;
	}

	/**
	 * Builds the JVM descriptor for a type code; any code with the object bit set becomes "L<name
	 * with slashes>;", e.g. Integer gives "Ljava/lang/Integer;" and int gives "I", while
	 * UNKNOWN_TYPE gives an empty string.
	 */
	String classTypeToTypeSig(Class<?> cls, int type) {
		String sig;

		if ((type & OBJECT_TYPE) == OBJECT_TYPE) {
			sig = "L" + cls.getName().replace('.', '/') + ";";
		} else {
			switch (type & PRIMITIVE_TYPE_MASK) {
			case BOOL_TYPE:
				sig = "Z";
				break;
			case INT_TYPE:
				sig = "I";
				break;
			case LONG_TYPE:
				sig = "J";
				break;
			case FLOAT_TYPE:
				sig = "F";
				break;
			case DOUBLE_TYPE:
				sig = "D";
				break;
			default:
				sig = "";
				break;
			}
		}

		return sig;
	}

	/**
	 * Returns {raw class, element class}: Map<String, Foo> gives {Map, Foo} because the second
	 * type argument is preferred, and List<Foo> gives {List, Foo}. A type argument that is not a
	 * plain Class, such as a wildcard or a nested generic, leaves the element null, and a
	 * non-class, non-parameterized type becomes Object.
	 */
	Class<?>[] typeToClass(Type type) {
		Class<?> type0 = null;
		Class<?> type1 = null;
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			Type rt = pt.getRawType();
			if (rt instanceof Class) {
				type0 = (Class<?>) rt;
			}

			Type t = null;
			Type[] t1 = pt.getActualTypeArguments();
			if ( t1.length >= 2 )
			{
				t = t1[1];
			}
			else if ( t1.length >= 1 )
			{
				t = t1[0];
			}
			if (t instanceof Class)
			{
				type1 = (Class<?>) t;
			}
		} else if (type instanceof Class) {
			type0 = (Class<?>) type;
		} else {
			type0 = Object.class;
		}
		return new Class[] { type0, type1};
	}

	/**
	 * Each native registration call is wrapped on its own, so a failure on one class, setter or
	 * field is logged and the loop moves on to the rest.
	 */
	public void addClassInfos() {
		Iterator<Entry<String, Class<?>>> it = AppConfig.nameClassMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Class<?>> pair = it.next();

			String className = pair.getKey();
			Class<?> theClass = pair.getValue();

			try {
				addClassInfo(className, theClass);
			} catch (Throwable e) {
				Log.e(PARSER_TAG, "addClassInfo()", e);
			}

			Method[] methods = theClass.getMethods();
			for (Method method : methods) {
				String methodName = method.getName();
				// Requiring four or more characters skips a bare "set"; the return type is not
				// checked, and getMethods includes inherited public methods.
				if (methodName.length() < 4 || !methodName.startsWith("set")) {
					continue;
				}

				Type[] methodParamsType = method.getGenericParameterTypes();
				if (methodParamsType.length != 1) {
					continue;
				}

				// Derives the field name by lowercasing the fourth character, e.g. setUserName
				// becomes userName, with a setter signature of "(Ljava/lang/String;)V" for a
				// String parameter.
				String fieldName = new StringBuilder()
						.append(Character.toLowerCase(methodName.charAt(3)))
						.append(methodName.substring(4)).toString();
				Class<?>[] classes = typeToClass(methodParamsType[0]);
				int fieldType = classTypeToFieldType(classes[0]);
				String fieldTypeSig = classTypeToTypeSig(classes[0], fieldType);
				String setterSig = new StringBuilder().append("(").append(fieldTypeSig).append(")V").toString();
				int genericFieldType = classTypeToFieldType(classes[1]);
				try {
					addSetterInfo(className, fieldName, methodName, setterSig, fieldType, genericFieldType,
							classes[0].getEnumConstants());
				} catch (Throwable e) {
					Log.e(PARSER_TAG, "addSetterInfo()", e);
				}
			}

			// getFields returns only public fields, including inherited ones; final and static
			// fields are skipped because a parse cannot assign them per instance.
			Field[] fields = theClass.getFields();
			for (Field field : fields) {
				int modifiers = field.getModifiers();
				if (Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers)) {
					continue;
				}

				String fieldName = field.getName();

				Class<?>[] classes = typeToClass(field.getGenericType());
				int fieldType = classTypeToFieldType(classes[0]);
				String fieldTypeSig = classTypeToTypeSig(classes[0], fieldType);

				int genericFieldType = classTypeToFieldType(classes[1]);

				try {
					addFieldInfo(className, fieldName, fieldTypeSig, fieldType, genericFieldType, classes[0].getEnumConstants());
				} catch (Throwable e) {
					Log.e(PARSER_TAG, "addFieldInfo()", e);
				}
			}
		}
	}

	private native void addClassInfo(String className, Class<?> theClass);

	private native void addSetterInfo(String className, String fieldName, String methodName, String setterSig,
			int fieldType, int genericFieldType, Object[] enumConstants);

	private native void addFieldInfo(String className, String fieldName, String fieldSig, int fieldType,
			int genericFieldType, Object[] enumConstants);

	private native Object nativeParse(String json);
	
	private native Object nativeParseFromFile(String fileName); 

	public native Object parseFromCache(long key);

	public native void removeCache(long key);

	/**
	 * A result that is null or is not a StormHashMap yields null, the same as a thrown error, so
	 * callers cannot tell the two cases apart.
	 */
	public StormHashMap parse(String json) {
		Object rtn = null;
		try {
			rtn = nativeParse(json);

			if (rtn != null && rtn instanceof StormHashMap) {
				return (StormHashMap) rtn;
			}
		} catch (Throwable e) {
			Log.e(PARSER_TAG, "nativeParse()", e);
		}
		return null;
	}
	
	public StormHashMap parseFromFile(String path) {
		Object rtn = null;
		try {
			rtn = nativeParseFromFile(path);
			
			if (rtn != null && rtn instanceof StormHashMap) {
				return (StormHashMap) rtn;
			}
		} catch (Throwable e) {
			Log.e(PARSER_TAG, "nativeParse()", e);
		}
		return null;
	}
}
