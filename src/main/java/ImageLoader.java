/*
 * Loads images from files or from classpath resources under "/Bilder". Resource images are cached
 * in a static map by name when caching is on. On a read failure, a shared placeholder image stands
 * in for the missing image. The placeholder comes from "picnotfound.png", or is a drawn 16x16 "NF"
 * image if that resource cannot be read. The sizing overloads load first and then pass the result
 * to resizeImage, which scales with bilinear interpolation.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class ImageLoader {
	
	/**
	 * Keys are resource names, plus the key "null" for the placeholder. Static and unsynchronized,
	 * so it is shared by all callers.
	 */
	private static HashMap<String, BufferedImage> imageMap = new HashMap<String, BufferedImage>();

	private static boolean useHashMap = true;
	
	static {
		// Filled in the static initializer so the fallback exists before the first load.
		imageMap.put("null", ImageLoader.getNullImage());
	}

	public static BufferedImage loadImage(String fname) {
		if (fname == null) {
			return null;
		}
		BufferedImage ret = null;
		try {
			ret = ImageIO.read(new File(fname));
		} catch (Exception aex) {
			// Returns the same placeholder instance that the map holds, so drawing on it changes
			// it for later callers too.
			ret = imageMap.get("null");
		}
		return ret;
	}
	
	public static BufferedImage loadImage(String fname, int width, int height, boolean keepAspectRatio){
		if (fname == null) {
			return null;
		}
		BufferedImage image = loadImage(fname);
		return ImageLoader.resizeImage(image, width, height, keepAspectRatio);
	}
		
	public static BufferedImage loadImageResource(String fname) {
		if (fname == null) {
			return null;
		}
		// With caching off, the resource is read again on every call and nothing is stored.
		if (!useHashMap){
			BufferedImage image = null;
			try {
				image = ImageIO.read(
					ImageLoader.getResourceStream("Bilder", fname));
			} catch (Exception aex){
				return imageMap.get("null");
			}
			return image;
		}
		return ImageLoader.getImageResourceFromMap(fname);
	}
	
	public static Image loadImageResource(
			String fname, int width, int height, boolean keepAspectRatio){
		if (fname == null) {
			return null;
		}
		BufferedImage image = ImageLoader.loadImageResource(fname);
		return ImageLoader.resizeImage(image, width, height, keepAspectRatio);
	}

	private static BufferedImage getImageResourceFromMap(String fname) {
		if (fname == null) {
			return null;
		}
	    // A cache hit skips the stream. A name that failed before is not stored, so it is tried
	    // again each time.
	    BufferedImage ret = imageMap.get(fname);
	    if (ret == null){
	        try {
	            ret = ImageIO.read(
	                    ImageLoader.getResourceStream("Bilder", fname));
	        } catch (Exception ex){
	            ex.printStackTrace();
	            return imageMap.get("null");
	        }
	        imageMap.put(fname, ret);
	        return ret;
	    }
	    else return ret;
	}

	/**
	 * A null image, as loadImage gives for a file ImageIO has no reader for, gives null. With
	 * keepAspectRatio the result fits inside width x height: a 200x100 image into 50x50 has ratio
	 * 2 > 1, so height becomes 25 and the result is 50x25.
	 */
	public static BufferedImage resizeImage(
			BufferedImage image, int width, int height, boolean keepAspectRatio) {
		if (image == null) {
			return null;
		}
		double aspectRatio 		= (double)image.getWidth() / image.getHeight();
		double newAspectRatio 	= (double)width / height;
		
		if (keepAspectRatio) {
			if (newAspectRatio < aspectRatio) {
				height = (int)(width / aspectRatio);
			} else {
				// Taller than the target: a 100x200 image into 50x50 has ratio 0.5, which is not
				// above 1, so width becomes 25 and the result is 25x50.
				width = (int)(height * aspectRatio);
			}
		}

		BufferedImage imageResized  = new BufferedImage(
									width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D 	g = imageResized.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			       RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		return imageResized;
	}

	private static InputStream getResourceStream(String pkname, String fname){
		// The leading slash resolves from the classpath root, so "CmReg.png" becomes
		// "/Bilder/CmReg.png".
		String resname = "/" + pkname + "/" + fname;
		return ImageLoader.class.getResourceAsStream(resname);
	}

	public static BufferedImage getNullImage(){
		BufferedImage ret = null;
		try {
			ret = ImageIO.read(
					ImageLoader.getResourceStream("Bilder", "picnotfound.png"));
		} catch (Exception ex){
			// Drawn fallback when the placeholder resource itself cannot be read.
			BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics g = image.getGraphics();
			g.setColor(Color.BLACK);
			g.setFont(new Font("Tahoma", Font.PLAIN, 11));
			g.drawString("NF", 1, 16);
			g.dispose();
			return image;
		}
		return ret;
	}

	public static boolean isUseHashMap() {
		return useHashMap;
	}

	/**
	 * Affects only later loadImageResource calls; images already cached stay in the map.
	 */
	public static void setUseHashMap(boolean useHashMap) {
		ImageLoader.useHashMap = useHashMap;
	}

}
