package de.zalderen.bapfinder.plugins;

import de.zalderen.bapfinder.IBAPFinder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

/**
 * Base class of all plugins.
 */
public abstract class Plugin {
	/**
	 * This function is called when the plugin is initialized.
	 * You get an object, which you can use to access things like menus or buttons.
	 * @param api main object of the host program
	 */
	public abstract void initialize(IBAPFinder api) throws PluginException;
	
	/**
	 * Get name of plugin
	 * @return plugin name
	 */
	public abstract String getName();
	
	/**
	 * This function is called when the selected device was changed.
	 * @param device Selected device
	 */
	public abstract void selectedDeviceChanged(IBAPFinder.IDevice device);

	/**
	 * Get version of plugin
	 * @return version of plugin
	 */
	public abstract PluginVersion getVersion();

	/**
	 * Define, which API-version is needed
	 * @return needed API-version
	 */
	public abstract PluginVersion neededAPIVersion();
	
	/**
	 * Path of the images, derived from the plugin's package (e.g. "a/b/images/")
	 */
	private String imagePath;
	
	/**
	 * Create new plugin
	 */
	public Plugin() {
		// The image path is derived from the fully qualified class name. For a.b.Foo it is "a.b",
		// then "a/b/images/" with '/' as separator. The plugin must be a top-level class in a
		// named package. Otherwise lastIndexOf returns -1 and substring throws in the constructor.
		this.imagePath = getClass().getName();
		this.imagePath = this.imagePath.substring(0, this.imagePath.lastIndexOf("." + getClass().getSimpleName()));
		this.imagePath = this.imagePath.replace('.',  File.separatorChar) + File.separator + "images" + File.separatorChar;
	}
	
	/**
	 * Load an image from resource, falling back to the file system
	 * @param name Name of image
	 * @return Image or null if it could not be found
	 */
	public BufferedImage loadImage(String name) {
		BufferedImage image = null;
		InputStream is = null;
		name = this.imagePath + name;
		
		// Class loader resources always use '/', so separators from the path are normalised first.
		// A missing resource falls through to the file system, where the path is resolved against
		// the working directory.
		try {
			is = this.getClass().getClassLoader().getResourceAsStream(name.replace('\\', '/'));
			if(is == null) { throw new Exception(); }
			
			image = ImageIO.read(is);
		} catch(Exception e) {
			// The resource stream, if one was opened, is closed before the file is tried.
			try { is.close(); } catch(Exception e3) {}
			try {
				is = new FileInputStream(new File(name));
				image = ImageIO.read(is);
			} catch(Exception e2) { System.err.println("BAPFinder.loadImage() --> Error while loading image: " + e.getMessage()); return null; }
		} finally { try { is.close(); } catch(Exception e) {} }
		
		return image;
	}
	
	/**
	 * Find a declared method of this plugin by name, return type and the count and types of its arguments
	 */
	public <T> Method getMethod(String name, Class<T> returnType, Object ... args) {
		Class<? extends Plugin> clazz = this.getClass();
		// Only methods declared by the concrete plugin class are searched, not inherited ones. The
		// return type must match exactly, e.g. int.class for an int method.
		Method[] methods = clazz.getDeclaredMethods();
		
		Method method = null;
		methods: for(Method m : methods) {
			if(!m.getName().equals(name)) { continue; }
			if(m.getReturnType() != returnType) { continue; }
			// With no args (or null), the first declared method with the name and return type
			// matches, whatever its parameters.
			if(args != null && args.length > 0) {
				Class<?>[] params = m.getParameterTypes();
				if(params.length != args.length) { continue; }
				
				for(int i = 0; i < args.length; i++) {
					if(!(params[i].isInstance(args[i]))) { continue methods; }
				}
			}
			
			method = m;
			break;
		}
		
		if(method != null) {
			// Lets call() invoke private and protected plugin methods.
			method.setAccessible(true);
		}
		
		return method;
	}
	
	public <T> boolean hasMethod(String name, Class<T> returnType, Object ... args) {
		if(this.getMethod(name, returnType, args) != null) { return true; }
		
		return false;
	}
	
	/**
	 * Invoke a declared method of this plugin via reflection
	 */
	@SuppressWarnings("unchecked")
	public <T> T call(String name, Class<T> returnType, Object ... args) throws PluginException {
		// Lookup and invocation failures both surface as PluginException. Exceptions thrown by the
		// target method arrive wrapped once more by reflection.
		Method method = this.getMethod(name, returnType, args);
		if(method == null) {
			throw new PluginException(String.format("Method %s not found", name));
		}
		
		T result = null;
		try {
			result = (T) method.invoke(this, args);
		} catch(Exception e) {
			throw new PluginException(e);
		}
		
		return result;
	}
}
