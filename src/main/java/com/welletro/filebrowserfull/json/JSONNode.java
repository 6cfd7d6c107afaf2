/*
 * Gives subclasses a reflective toString that writes every public field as a JSON member, while
 * parsing back is left to each subclass through fromJSONString. Field values are written inline by
 * type, with strings and chars escaped by quote.
 */
package com.welletro.filebrowserfull.json;

import com.welletro.filebrowserfull.helper.LogWrapper;

import java.lang.reflect.Field;

public abstract class JSONNode {

	private static final String co = ":", qu = "\"";

	public abstract void fromJSONString(String json);

	public String toString() {

		String json = "";

		// getFields returns public fields only, inherited ones included; their order comes from
		// reflection and is not fixed by the language.
		Field[] fields = getClass().getFields();
		int c = 0;
		for (Field field : fields) {

			c++;
			json += qu + field.getName() + qu + co;
			// Only fields declared with the type JSONNode itself are nested; a null one throws
			// inside the try and is written as {}.
			if (field.getType().equals(JSONNode.class)) {
				try {
					JSONNode jsonNode = (JSONNode) field.get(this);
					json += jsonNode.toString();

				} catch (Exception e) {
					LogWrapper.exception(e);
					json += "{}";
				}
			} else {

				Class<?> clz = field.getType();

				if (clz.isPrimitive()) {

					try {
						if (clz.equals(int.class))
							json += field.getInt(this);
						else if (clz.equals(long.class))
							json += field.getLong(this);
						else if (clz.equals(boolean.class))
							json += field.getBoolean(this);
						else if (clz.equals(double.class))
							json += field.getDouble(this);
						else if (clz.equals(char.class))
							json += quote(String.valueOf(field.getChar(this)));
						else
							json += field.get(this);

					} catch (Exception e) {
						LogWrapper.exception(e);
						json += "null";
					}
				} else if (clz.equals(String.class)) {

					try {
						String value = (String) field.get(this);
						json += value == null ? "null" : quote(value);
					} catch (Exception e) {
						json += "null";
					}
				} else {
					LogWrapper.e("Unsupported field type in JSONNode");
					json += "null";
				}
			}

			// c counts the fields written so far, so commas go between members but not after the
			// last; two fields give {"a":1,"b":"x"}.
			if (c < fields.length)
				json += ",";
		}
		return "{" + json + "}";
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder(qu);
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append(qu).toString();
	}

}
