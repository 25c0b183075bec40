/*
 * Reads JSON with Jackson's streaming parser into nested StormHashMap and ArrayList values, or
 * into application objects when an object holds a "type" string that AppConfig.nameClassMap
 * resolves to a class. parse starts the recursion through parseObject, parseArray and
 * parsePrimitive; a typed object gets the entries read before "type" through setObjectFields and
 * the rest through parseTypedObject, using setter and field data cached per class in a static map.
 * The pass methods skip a subtree, and the write methods copy tokens to a JsonGenerator. Every
 * recursive method expects the parser just past a start token and returns with it on the matching
 * end token.
 */
package com.belratix.base;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.belratix.app.AppConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class JsonParserJackson {
    /**
     * The kind of value a property expects; primitives and their wrappers share one kind.
     */
    enum FieldType {
        UNKNOWN_TYPE,
        OBJECT_TYPE,
        ENUM_TYPE,
        BOOL_TYPE,
        INT_TYPE,
        LONG_TYPE,
        FLOAT_TYPE,
        DOUBLE_TYPE,
        STRING_TYPE,
    }
	static JsonParserJackson instance = null;
	
	/**
	 * Created on the first call and reused after that.
	 */
	public static JsonParserJackson instance() {
		if (instance == null) {
			instance = new JsonParserJackson();
		}
		return instance;
	}
	
public JsonFactory jsonFactory = new JsonFactory();
	
	/**
	 * Shared by all instances and filled once per class on first lookup; each inner map goes from
	 * a lowercased property name to how to set it.
	 */
	private static HashMap<Class<?>, HashMap<String, FieldInfo>> classFieldsInfo = new HashMap<Class<?>, HashMap<String, FieldInfo>>();
	static class FieldInfo {
		Method setter;
		Field field;
		Class<?> type;
		Class<?> genericType;
		FieldType fieldType;
		FieldType genericFieldType;
		
		/**
		 * For a parameterized type the raw class becomes type and the last type argument becomes
		 * genericType, so ArrayList<Foo> and HashMap<String, Foo> both give Foo; a wildcard or
		 * nested generic argument leaves genericType null, and a non-class, non-parameterized Type
		 * is treated as Object.
		 */
		void setType(Type t) {
			this.type = null;
			this.genericType = null;
			this.fieldType = FieldType.UNKNOWN_TYPE;
			if (t instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType)t;
				Type rt = pt.getRawType();
				if (rt instanceof Class) {
					this.type = (Class<?>)rt;
				}
				Type[] args = pt.getActualTypeArguments();
				Type gt = null;
				if (args.length >= 2) {
					gt = args[1];
				}
				else if (args.length >= 1) {
					gt = args[0];
				}
				if (gt instanceof Class) {
					this.genericType = (Class<?>)gt;
				}
			}
			else if (t instanceof Class) {
				this.type = (Class<?>)t;
			}
			else {
				this.type = Object.class;
			}
			this.fieldType = classTypeToFieldType(this.type);
			this.genericFieldType = classTypeToFieldType(this.genericType);
		}
		
		/**
		 * Null gives UNKNOWN_TYPE, and any class not listed, collections included, gives
		 * OBJECT_TYPE.
		 */
		FieldType classTypeToFieldType(Class<?> t) {
			if (t == null) return FieldType.UNKNOWN_TYPE;
			if (t.isEnum()) return FieldType.ENUM_TYPE;
			else if (t == boolean.class || t == Boolean.class) return FieldType.BOOL_TYPE;
			else if (t == int.class || t == Integer.class) return FieldType.INT_TYPE;
			else if (t == long.class || t == Long.class) return FieldType.LONG_TYPE;
			else if (t == float.class || t == Float.class) return FieldType.FLOAT_TYPE;
			else if (t == double.class || t == Double.class) return FieldType.DOUBLE_TYPE;
			else if (t == String.class) return FieldType.STRING_TYPE;
			else return FieldType.OBJECT_TYPE;
		}
	}
	
	/**
	 * One-argument public methods named "set" plus at least one character become entries keyed by
	 * the rest of the name, lowercased, so setUserId is found as "userid", "userId" or "USERID".
	 * Public fields are added only where no setter took the name, so a setter wins. Returns null
	 * when nothing matches.
	 */
	private FieldInfo getFieldInfo(Class<?> t, String fieldName) {
		HashMap<String, FieldInfo> fieldsInfo = classFieldsInfo.get(t);
		if (fieldsInfo == null) {
			fieldsInfo = new HashMap<String, FieldInfo>();
			for (Method method : t.getMethods()) {
				String name = method.getName();
				if (name.length() < 4 || !name.startsWith("set"))
					continue;
				Type[] types = method.getGenericParameterTypes();
				if (types.length != 1)
					continue;
				name = name.substring(3).toLowerCase();
				FieldInfo fieldInfo = new FieldInfo();
				// If one name has several one-argument setters, the last that getMethods lists
				// replaces the earlier ones.
				fieldsInfo.put(name, fieldInfo);
				fieldInfo.setter = method;
				fieldInfo.field = null;
				fieldInfo.setType(types[0]);
			}
			for (Field field : t.getFields()) {
				String name = field.getName().toLowerCase();
				FieldInfo fieldInfo = fieldsInfo.get(name);
				if (fieldInfo == null) {
					fieldInfo = new FieldInfo();
					fieldInfo.setter = null;
					fieldInfo.field = field;
					fieldInfo.setType(field.getGenericType());
					fieldsInfo.put(name, fieldInfo);
				}
			}
			classFieldsInfo.put(t, fieldsInfo);
		}
		return fieldsInfo.get(fieldName.toLowerCase());
	}
	
	/**
	 * Returns null when the name is not registered.
	 */
	private Class<?> findType(String typeName) {
		return AppConfig.nameClassMap.get(typeName);
	}

	public JsonParserJackson() {
		super();
	}
	
	/**
	 * Returns null when the text does not begin with an object, on parse or I/O errors, and on
	 * running out of memory.
	 */
	public StormHashMap parse(String content) {
		try {
			JsonParser jp = jsonFactory.createJsonParser(content);
			JsonToken jt = jp.nextToken();
			if (jt != JsonToken.START_OBJECT) return null;
			
			StormHashMap map = (StormHashMap)parseObject(jp, null, FieldType.OBJECT_TYPE);
			jp.close();
			return map;
		} catch (JsonParseException e) {
		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Boolean.parseBoolean accepts "true" in any case; other text is true only if it starts with a
	 * digit other than 0, so "1" and "10" give true while "0", "05", "-1" and "" give false.
	 */
	private boolean parseBoolean(String strValue) {
		boolean booleanValue = Boolean.parseBoolean(strValue);
		if (!booleanValue && strValue.length() > 0) {
			char firstDigit = strValue.charAt(0);
			if (Character.isDigit(firstDigit) && firstDigit != '0') booleanValue = true;
		}
		return booleanValue;
	}
	
	private Object parsePrimitive(JsonParser jp, JsonToken jt, Class<?> valueType, FieldType fieldType) throws JsonParseException, IOException {
		switch (fieldType) {
		case ENUM_TYPE:
			// The number is used as an ordinal: 2 gives the third constant, and a value outside
			// the constants gives null, which callers drop.
			Object[] constants = valueType.getEnumConstants();
			int index = jp.getValueAsInt(0);
			return index >= 0 && index < constants.length ? constants[index] : null;
		case BOOL_TYPE:
			return parseBoolean(jp.getText());
		case INT_TYPE:
			// The numeric getValueAs calls return 0 when the text cannot be converted.
			return Integer.valueOf(jp.getValueAsInt(0));
		case LONG_TYPE:
			return Long.valueOf(jp.getValueAsLong(0));
		case FLOAT_TYPE:
			return Float.valueOf((float)jp.getValueAsDouble(0));
		case DOUBLE_TYPE:
			return Double.valueOf(jp.getValueAsDouble(0));
		case STRING_TYPE:
			return jp.getText();
		}
		
		// Untyped value: keep the token's own type, strings are tried as numbers
		switch (jt) {
		case VALUE_TRUE:
			return Boolean.TRUE;
			
		case VALUE_FALSE:
			return Boolean.FALSE;
			
		case VALUE_NUMBER_INT:
			// A whole number too large for int makes getIntValue throw, so 3000000000 comes back
			// as a Long.
			try {
				return jp.getIntValue();
			}
			catch (Exception e) {
				return jp.getLongValue();
			}
			
		case VALUE_NUMBER_FLOAT:
			try {
				return jp.getFloatValue();
			}
			catch (Exception e) {
				return jp.getDoubleValue();
			}
			
		case VALUE_STRING:
		// Text is tried as Integer, then Long, then Float, so "42" gives 42, "3000000000" gives a
		// Long, "1.5" gives 1.5f and "abc" stays a String; a JSON null also reaches this branch
		// and its token text is returned.
		default: {
				String r = jp.getText();
				try {
					return Integer.valueOf(r);
				}
				catch (NumberFormatException e) {							
				}
				try {
					return Long.valueOf(r);
				}
				catch (NumberFormatException e) {							
				}
				try {
					return Float.valueOf(r);
				}
				catch (NumberFormatException e) {							
				}
				return r;
			}
		}
	}
	
	/**
	 * A non-null valueType keeps nested arrays and objects only if they are instances of it, while
	 * scalars are converted by fieldType; the nested containers themselves are parsed untyped.
	 */
	private Object parseObject(JsonParser jp, Class<?> valueType, FieldType fieldType) throws JsonParseException, IOException {
		StormHashMap map = new StormHashMap();
		JsonToken jt = jp.nextToken();
		String fieldName = null;
		while (jt != null && jt != JsonToken.END_OBJECT) {
			if (jt == JsonToken.FIELD_NAME) {
				fieldName = jp.getCurrentName();
			}
			else {
				Object obj;
				if (jt == JsonToken.START_ARRAY) {
					obj = parseArray(jp, null, FieldType.UNKNOWN_TYPE);
					if (fieldName != null && (valueType == null || valueType.isInstance(obj))) {
						map.put(fieldName, obj);
					}
				}
				else if (jt == JsonToken.START_OBJECT) {
					obj = parseObject(jp, null, FieldType.UNKNOWN_TYPE);
					if (fieldName != null && (valueType == null || valueType.isInstance(obj))) {
						map.put(fieldName, obj);
					}
				}
				else {
					obj = parsePrimitive(jp, jt, valueType, fieldType);
					
					// Scalars that came back null, such as an out-of-range enum ordinal, are not
					// stored.
					if (fieldName != null && obj != null) {
						// A "type" value naming a registered class turns this object into an
						// instance made with its no-argument constructor; an unregistered name is
						// kept as an ordinary entry.
						if (fieldName.equals("type")) {
							Class<?> type = findType(obj.toString());
							if (type != null) {
								try {
									Object typedObj = type.newInstance();
									
									// Keys read before "type" are in the map and are copied by
									// setObjectFields, so only their setter or field conversion
									// applies to them.
									if (map.size() > 0) {
										Log.d("Storm8", new StringBuilder(String.valueOf(type.getName())).append(" doesn't have type as first entry").toString());
									}
									setObjectFields(typedObj, map);
									// parseTypedObject reads up to this object's END_OBJECT, so
									// returning here leaves the parser where the loop's normal end
									// would.
									parseTypedObject(jp, typedObj);
									return typedObj;
								} catch (IllegalAccessException e) {
								} catch (InstantiationException e) {
								}
							}
							else {
								map.put(fieldName, obj);
							}
						}
						else {
							map.put(fieldName, obj);
						}
					}
				}
			} 
			jt = jp.nextToken();
		}
		
		return map;
	}

	/**
	 * Scalars come back converted by fieldType and nulls are dropped, so an array of enum ordinals
	 * with one out-of-range entry comes back one element shorter.
	 */
	private Object parseArray(JsonParser jp, Class<?> valueType, FieldType fieldType) throws JsonParseException, IOException {
		ArrayList<Object> array = new ArrayList<Object>();
		
		JsonToken jt = jp.nextToken();
		while (jt != null && jt != JsonToken.END_ARRAY) {
			Object obj;
			if (jt == JsonToken.START_ARRAY) {
				obj = parseArray(jp, null, FieldType.UNKNOWN_TYPE);
				if (valueType == null || valueType.isInstance(obj))
					array.add(obj);
			}
			else if (jt == JsonToken.START_OBJECT) {
				obj = parseObject(jp, null, FieldType.UNKNOWN_TYPE);
				if (valueType == null || valueType.isInstance(obj))
					array.add(obj);
			}
			else {
				obj = parsePrimitive(jp, jt, valueType, fieldType);
	            
				if (obj != null) {
					array.add(obj); 
				}
			}
			jt = jp.nextToken();
		}
		
		return array;
	}
	
	/**
	 * Copies each map entry onto obj by case-insensitive name, skipping names with no setter or
	 * public field; each failure is logged and only that entry is skipped.
	 */
	public void setObjectFields(Object obj, StormHashMap map) {
		Class<?> t = obj.getClass();
		for (Map.Entry<String, Object> map_entry : map.entrySet()) {
			String key = map_entry.getKey();
			FieldInfo fieldInfo = getFieldInfo(t, key);
			if (fieldInfo == null) continue;
			Object o = map_entry.getValue();
			if (null != fieldInfo.setter) {
				final Method setter = fieldInfo.setter;
				try {
					// The value is passed as parsed, so it must already fit the setter's
					// parameter.
					setter.invoke(obj, o);
				} catch (Exception e) {
					Log.d("Storm8", "error on calling " + t.getName() + "." + setter.getName(), e);
				}
			}
			else {
				final Field field = fieldInfo.field;
				try {
					// Field values are rebuilt from their text, so an Integer 5 becomes "5" before
					// setLong; a null value or an enum index outside the constants throws, and the
					// catch logs it.
					switch (fieldInfo.fieldType) {
					case ENUM_TYPE:
						field.set(obj, fieldInfo.type.getEnumConstants()[Integer.parseInt(o.toString())]);
						break;
					case BOOL_TYPE:
						field.setBoolean(obj, parseBoolean(o.toString()));
						break;						
					case INT_TYPE:
						field.setInt(obj, Integer.parseInt(o.toString()));
						break;
					case LONG_TYPE:
						field.setLong(obj, Long.parseLong(o.toString()));
						break;
					case FLOAT_TYPE:
						field.setFloat(obj, Float.parseFloat(o.toString()));
						break;
					case DOUBLE_TYPE:
						field.setDouble(obj, Double.parseDouble(o.toString()));
						break;
					case STRING_TYPE:
						field.set(obj, o.toString());
						break;
					default:
						field.set(obj, o);
					}
				}
				catch (Exception e) {
					Log.d("Storm8", "error on setting " + t.getName() + "." + field.getName(), e);
				}
			}
		}
	}

	/**
	 * Recursing into nested containers keeps their END tokens from ending this loop early; names
	 * and scalars are just stepped over.
	 */
	public void passObject(JsonParser jp) throws JsonParseException, IOException {
		JsonToken jt = jp.nextToken();
		while (jt != null && jt != JsonToken.END_OBJECT) {
			if (jt == JsonToken.START_ARRAY) {
				passArray(jp);
			}
			else if (jt == JsonToken.START_OBJECT) {
				passObject(jp);
			}
			jt = jp.nextToken();
		}
	}
	
	public void passArray(JsonParser jp) throws JsonParseException, IOException {
		JsonToken jt = jp.nextToken();
		while (jt != null && jt != JsonToken.END_ARRAY) {
			if (jt == JsonToken.START_ARRAY) {
				passArray(jp);
			}
			else if (jt == JsonToken.START_OBJECT) {
				passObject(jp);
			}
			jt = jp.nextToken();
		}
	}
	
	/**
	 * Reads the rest of an object whose class is known, setting each value through the matching
	 * setter or field. Arrays and objects are read with the property's element type as filter and
	 * assigned only if the result fits the property's raw class; names with no match have their
	 * subtrees skipped. Reflection failures are ignored.
	 */
	public void parseTypedObject(JsonParser jp, Object typedObj) throws JsonParseException, IOException {
		String fieldName = null;
		Class<?> t = typedObj.getClass();
		
		JsonToken jt = jp.nextToken();
		while (jt != null && jt != JsonToken.END_OBJECT) {						
			if (jt == JsonToken.FIELD_NAME) {
				fieldName = jp.getCurrentName();
			}
			else {
				// An empty or missing name gets no lookup.
				FieldInfo fieldInfo = fieldName != null && fieldName.length() > 0 ? getFieldInfo(t, fieldName) : null;
				
				if (jt == JsonToken.START_ARRAY) {
					if (fieldInfo != null) {
						Object obj = parseArray(jp, fieldInfo.genericType, fieldInfo.genericFieldType);
						// A nested object returns a StormHashMap unless it carries a resolvable
						// "type", so a property of a custom class is only filled in that case.
						if (fieldInfo.type.isInstance(obj)) {
							try {
								if (fieldInfo.setter != null) fieldInfo.setter.invoke(typedObj, obj);
								else if (fieldInfo.field != null) fieldInfo.field.set(typedObj, obj);
							} catch (Exception e) {
							}
						}
					} else {
						passArray(jp);
					}
				}
				else if (jt == JsonToken.START_OBJECT) {
					if (fieldInfo != null) {
						Object obj = parseObject(jp, fieldInfo.genericType, fieldInfo.genericFieldType);
						if (fieldInfo.type.isInstance(obj)) {
							try {
								if (fieldInfo.setter != null) fieldInfo.setter.invoke(typedObj, obj);
								else if (fieldInfo.field != null) fieldInfo.field.set(typedObj, obj);
							} catch (Exception e) {
							}
						}
					} else {
						passObject(jp);
					}
				}
				else if (fieldInfo != null) {
					Object obj = parsePrimitive(jp, jt, fieldInfo.type, fieldInfo.fieldType);
					if (obj != null) {
						try {
							if (fieldInfo.setter != null) fieldInfo.setter.invoke(typedObj, obj);
							else if (fieldInfo.field != null) fieldInfo.field.set(typedObj, obj);
						} catch (Exception e) {
						}
					}
				}
			}
			jt = jp.nextToken();
		}
	}

	/**
	 * Copies one scalar; an int that overflows falls back to long, and decimals are read as float
	 * first, so 3.141592653589793 is written as 3.1415927. Any other token, a JSON null included,
	 * is written as a string of its text.
	 */
	public void writePrimitive(JsonParser jp, JsonToken jt, JsonGenerator jg) throws JsonParseException, IOException {
		switch (jt) {
		case VALUE_EMBEDDED_OBJECT:
			jg.writeString(jp.getText());
			break;

		case VALUE_TRUE:
		case VALUE_FALSE:
			jg.writeBoolean(jp.getBooleanValue());
			break;

		case VALUE_NUMBER_INT:
			try {
				jg.writeNumber(jp.getIntValue());
			}
			catch (Exception e) {
				jg.writeNumber(jp.getLongValue());
			}
			break;

		case VALUE_NUMBER_FLOAT:
			try {
				jg.writeNumber(jp.getFloatValue());
			}
			catch (Exception e) {
				jg.writeNumber(jp.getDoubleValue());
			}
			break;

		case VALUE_STRING:
		default:
			jg.writeString(jp.getText());
			break;
		}
	}
	
	/**
	 * Writes its own start and end markers, so callers must not write them.
	 */
	public void writeObject(JsonParser jp, JsonGenerator jg) throws JsonParseException, IOException {
		jg.writeStartObject();
		JsonToken jt = jp.nextToken();
		while (jt != null && jt != JsonToken.END_OBJECT) {						
			if (jt == JsonToken.FIELD_NAME) {
				jg.writeFieldName(jp.getCurrentName());
			}
			else {
				if (jt == JsonToken.START_ARRAY) {
					writeArray(jp, jg);
				}
				else if (jt == JsonToken.START_OBJECT) {
					writeObject(jp, jg);
				}
				else {
					writePrimitive(jp, jt, jg);
				}
			}
			jt = jp.nextToken();
		}
		jg.writeEndObject();
	}

	public void writeArray(JsonParser jp, JsonGenerator jg) throws JsonParseException, IOException {
		jg.writeStartArray();
		JsonToken jt = jp.nextToken();
		while (jt != null && jt != JsonToken.END_ARRAY) {
			if (jt == JsonToken.START_ARRAY) {
				writeArray(jp, jg);
			}
			else if (jt == JsonToken.START_OBJECT) {
				writeObject(jp, jg);
			}
			else {
				writePrimitive(jp, jt, jg);
			}
			jt = jp.nextToken();
		}
		jg.writeEndArray();
	}
	
	/**
	 * Copies only the names listed in fields, matched exactly and case-sensitively, together with
	 * their whole values; other values are skipped.
	 */
	private void writeFields(JsonParser jp, JsonGenerator jg, String [] fields) throws JsonParseException, IOException {
		HashSet<String> set = new HashSet<String>();
		for (String field : fields) {
			set.add(field);
		}
		jg.writeStartObject();
		JsonToken jt = jp.nextToken();
		boolean selected = false;
		while (jt != null && jt != JsonToken.END_OBJECT) {						
			if (jt == JsonToken.FIELD_NAME) {
				String fieldName = jp.getCurrentName();
				// The flag stays set until the next name, so it covers exactly the value that
				// follows.
				selected = set.contains(fieldName);
				if (selected) {
					jg.writeFieldName(fieldName);
				}
			}
			else {
				if (jt == JsonToken.START_ARRAY) {
					if (selected) writeArray(jp, jg);
					else passArray(jp);
				}
				else if (jt == JsonToken.START_OBJECT) {
					if (selected) writeObject(jp, jg);
					else passObject(jp);
				}
				else {
					if (selected) writePrimitive(jp, jt, jg);
				}
			}
			jt = jp.nextToken();
		}
		jg.writeEndObject();
	}
	
	/**
	 * Scans the top-level object for gameDataField and writes a filtered copy of each object value
	 * under that name; top-level arrays are always skipped, even under that name. Nothing is
	 * written unless the content starts with an object, and any exception is swallowed.
	 */
	public void writeGameDataFields(String content, OutputStream out, String gameDataField, String [] gameDataFields) {
		try {
			JsonParser jp = jsonFactory.createJsonParser(content);
			JsonGenerator jg = jsonFactory.createJsonGenerator(out);
			// Closing the generator below then flushes it but leaves out open for the caller.
			jg.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
			
			JsonToken jt = jp.nextToken();
			if (jt == JsonToken.START_OBJECT) {
				boolean foundGameData = false;
				jt = jp.nextToken();
				while (jt != null && jt != JsonToken.END_OBJECT) {						
					if (jt == JsonToken.FIELD_NAME) {
						foundGameData = gameDataField.equals(jp.getCurrentName());
					}
					else {
						if (jt == JsonToken.START_ARRAY) {
							passArray(jp);
						}
						else if (jt == JsonToken.START_OBJECT) {
							if (foundGameData) writeFields(jp, jg, gameDataFields);
							else passObject(jp);
						}
					}
					jt = jp.nextToken();
				}	
				// Runs even when the name was never found, in which case nothing has been written.
				jg.flush();
				jg.close();
				jp.close();
			}
		} catch (Exception e) {
		}
	}
}
