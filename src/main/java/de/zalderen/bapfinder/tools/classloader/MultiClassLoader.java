package de.zalderen.bapfinder.tools.classloader;

/**
 * Class loader that asks its parent first and defines every other class from the bytes that
 * {@link #loadClassBytes(String)} gives.
 */
public abstract class MultiClassLoader extends ClassLoader {
	
	@Override
	protected Class<?> findClass(String className) throws ClassNotFoundException {
		byte[] classBytes = loadClassBytes(className);
		if (classBytes == null) {
			throw new ClassNotFoundException(className);
		}
		return defineClass(className, classBytes, 0, classBytes.length);
	}
	
	/**
	 * @param className name of the class, e.g. com.foo.Bar
	 * @return the bytes of the class file or null, if there is none
	 */
	protected abstract byte[] loadClassBytes(String className);
}
