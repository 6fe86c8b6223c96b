package de.zalderen.bapfinder.tools.classloader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads all entries of a JAR file into memory.
 */
public class JarResources {
	private Map<String, byte[]> resources = new HashMap<>();
	
	/**
	 * @param jarFileName name of the JAR file; a file that cannot be read gives no resources
	 */
	public JarResources(String jarFileName) {
		try (JarFile jarFile = new JarFile(jarFileName)) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					resources.put(entry.getName(), jarFile.getInputStream(entry).readAllBytes());
				}
			}
		} catch (IOException e) {
			System.err.println("JarResources: error while reading " + jarFileName + ": " + e.getMessage());
		}
	}
	
	/**
	 * @param name entry name, e.g. com/foo/Bar.class
	 * @return the bytes of the entry or null, if there is none
	 */
	public byte[] getResource(String name) {
		return resources.get(name);
	}
	
	/**
	 * @param path package path separated by '/', "" for all
	 * @return the names (e.g. com.foo.Bar) of the classes in the package and its subpackages
	 */
	public List<String> getClassNames(String path) {
		List<String> classNames = new ArrayList<>();
		for (String name : resources.keySet()) {
			if (name.endsWith(".class") && (path.isEmpty() || name.startsWith(path + "/"))) {
				classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
			}
		}
		return classNames;
	}
}
