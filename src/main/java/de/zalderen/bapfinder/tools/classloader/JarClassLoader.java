package de.zalderen.bapfinder.tools.classloader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * JarClassLoader allows applications to dynamically load Java classes and resources from a JAR.
 * 
 */
public class JarClassLoader extends MultiClassLoader {
	/**
	 * Set once in the constructor; every class and resource lookup goes through it.
	 */
	private JarResources jarResources;
	
	/**
	 * Creates a class loader that loads classes and resources from the given JAR file.
	 * 
	 * @param jarName name of the JAR file to load from
	 */
	public JarClassLoader (String jarName) {
		// Create the JarResource and suck in the .Jar
		jarResources = new JarResources (jarName);
	}
	
	/**
	 * Get a list of the class names in the jar the classloader loads from.
	 * <br>
	 * Equivalent to {@code getClassNames("")}
	 * 
	 * @return a list of class names
	 */
	public List<String> getClassNames() {
		return getClassNames("");
	}
	
	/**
	 * Get a list of the class names in a given package. The package name must be a package name
	 * of the jar the class loader loads from and must be separated by '.' (dot).
	 * 
	 * @param packageName name of the package of the classes. Has to use dots (.) as separator.
	 * @return a list of class names.
	 */
	public List<String> getClassNames(String packageName) {
		// For example, "com.foo" becomes "com/foo", the form entry paths use.
		String path = packageName.replace('.', '/');
		return jarResources.getClassNames(path);
	}
	
	/**
	 * Returns a stream for the requested resource name.
	 * 
	 * @param name Resource name such as my/package/MyClass.class
	 * @return a stream over the resource data, or null if the resource is not in the JAR
	 */
	@Override
	public InputStream getResourceAsStream (String name) {
		// Backslashes become slashes so Windows-style names such as "a\b.txt" still match JAR
		// entry names, which always use '/'.
		name = name.replace ('\\', '/');
		byte[] resource = jarResources.getResource (name);
		// Missing resources yield null rather than an exception; each call wraps the bytes in a
		// new stream.
		return (resource == null) ? null : new ByteArrayInputStream (resource);
	}
	
	
	/**
	 * Loads a given class from a JAR file.
	 * Will not attempt to load it from
	 * anywhere else. Sub-classes can override this method to adjust how
	 * they acquire classes. If they get it from somewhere else, they
	 * should be sure to define them using defineClass
	 * 
	 *
	 * @param className The name of the class to load.
	 * @return A byte array that is suitable for passing to defineClass
	 */
	@Override
	protected byte[] loadClassBytes (String className) {

		// Convert the class name to its resource path inside the JAR

		className = className.replace ('.', '/');
		// For example, "com.foo.Bar" becomes "com/foo/Bar.class", the entry path inside the JAR.
		className = className + ".class";
		return jarResources.getResource (className);
	}
}
