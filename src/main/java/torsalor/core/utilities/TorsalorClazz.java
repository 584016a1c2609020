package torsalor.core.utilities;

import java.lang.reflect.Method;

public class TorsalorClazz {

	/** The public method name(parameterTypes) of clazz, or null when this platform lacks it. */
	public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
		try {
			return clazz.getMethod(name, parameterTypes);
		} catch (Exception e) {
			return null;
		}
	}
}
