/*
 * Turns error entries into text and codes. transfer fills an entry's message with String.format.
 * getCode looks the entry up through two SingletonContainer factories, the second of which
 * reflects over a bundle's public static Entry fields to map each entry object to its code.
 */
package kd.ai.gai.flow.err;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.flow.data.SingletonContainer;

class Util {
	
	static String transfer(ResourceBundle.Entry e, String... params) {
		// Fewer params than placeholders makes String.format throw; extra params are ignored.
		return String.format(e.getMessage(), (Object[]) params);
	}
	
	static String getCode(ResourceBundle.Entry e) {
		return errorCodes.get(e);
	}

	private static SingletonContainer<ResourceBundle.Entry, String> errorCodes = new SingletonContainer<ResourceBundle.Entry, String>(new SingletonContainer.Factory<ResourceBundle.Entry, String>() {
		@Override
		public String create(ResourceBundle.Entry err) {
			Class<? extends ResourceBundle> bundle = err.getErrorBundle();
			// Fails with ERROR_ENTRY_NOT_FOUND when the entry's bundle class is not the interface
			// that declares its field.
			String code = Util.errorBundles.get(bundle).get(err);
			if (code != null) return code;
			throw CodingError.ERROR_ENTRY_NOT_FOUND.create(bundle.getName(), err.getMessage());
		}
	});
	private static SingletonContainer<Class<?>, Map<ResourceBundle.Entry, String>> errorBundles = new SingletonContainer<Class<?>, Map<ResourceBundle.Entry, String>>(new SingletonContainer.Factory<Class<?>, Map<ResourceBundle.Entry, String>>() {

		@Override
		public Map<ResourceBundle.Entry, String> create(Class<?> errorBundle) {

			Field[] fields = errorBundle.getFields();
			Map<ResourceBundle.Entry, String> map = new HashMap<ResourceBundle.Entry, String>(fields.length);

			String bundle = errorBundle.getSimpleName();

			for (Field field : fields) {
				int modifiers = field.getModifiers();
				if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && ResourceBundle.Entry.class.isAssignableFrom(field.getType())) {
					try {
						ResourceBundle.Entry e = (ResourceBundle.Entry) field.get(null);
						// Entry does not override equals, so keys match the exact constant. For
						// example, SQL_QUERY_FAILURE in DatabaseError maps to
						// SQL_QUERY_FAILURE@DatabaseError.
						map.put(e, field.getName() + "@" + bundle);
					} catch (Exception err) {
						throw CodingError.INVALID_ERROR_BUNDLE.create(err, errorBundle.getName());
					}
				}
			}

			return map;
		}
	});

}
