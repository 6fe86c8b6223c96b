package de.zalderen.bapfinder.plugins;

/**
 * Version of a plugin, of the plugin API or of a device. The four parts are packed into one long,
 * 16 bits each: major, minor, patch, build (highest first), so versions compare as numbers.
 */
public class PluginVersion {
	private long version;
	
	public PluginVersion(int major, int minor, int patch, int build) {
		this.version = ((major & 0xFFFFL) << 48) | ((minor & 0xFFFFL) << 32) | ((patch & 0xFFFFL) << 16) | (build & 0xFFFFL);
	}
	
	/**
	 * @param version packed version as a device reports it
	 */
	public PluginVersion(long version) {
		this.version = version;
	}
	
	/**
	 * @return the packed version
	 */
	public long getVersion() {
		return version;
	}
	
	/**
	 * @return the packed version with build number 0
	 */
	public long getVersionWithoutBuild() {
		return version & ~0xFFFFL;
	}
	
	/**
	 * @return the version as text, e.g. "01.02.00 Build 0013"
	 */
	public String getVersionString() {
		return String.format("%02d.%02d.%02d Build %04d", (version >>> 48) & 0xFFFF, (version >>> 32) & 0xFFFF, (version >>> 16) & 0xFFFF, version & 0xFFFF);
	}
	
	@Override
	public String toString() {
		return getVersionString();
	}
}
