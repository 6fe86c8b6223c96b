/*
 * Holds the network and firmware properties shared by all devices and notifies registered
 * PropertyChangeListeners when a setter changes one of them. Each setter compares the old and new
 * value and fires an event only on a real change, synchronously on the calling thread. String
 * setters treat a null current value as "" for that comparison and report "" as the old value.
 * update copies every common property from another device through these setters, then hands over
 * to the subclass hook for extra properties.
 */
package de.zalderen.bapfinder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

public abstract class Device implements IBAPFinder.IDevice {

    protected String ip;

    protected int port;

    protected String subnetmask;

    protected String gateway;

    protected String hostname;

    protected long id;

    protected String mac;

    protected long version;

    /**
     * Bit set of FEATURE_* flags, tested by hasFeature.
     */
    protected long features;

    /**
     * Bit set of COMMAND_* flags; hasCommand consults it only when FEATURE_COMMANDS is set in
     * features.
     */
    protected long commands;

    protected boolean udp;

    /**
     * Milliseconds since the epoch, as the subclass constructors store System.currentTimeMillis().
     */
    protected long lastMessageTime;

    protected boolean online;

    /**
     * A set, so a listener registered twice is held once and one removal drops it. Notification
     * order follows the HashSet, not the order of registration.
     */
    private Set<PropertyChangeListener> propertyChangeListeners = new HashSet<>();

    @Override
    public String getIp() {
        return this.ip;
    }

    @Override
    public void setIp(final String ip) {
        // With a null current value and a new "", "" is compared with "" and nothing fires. With a
        // current "a" and a new null, the field becomes null and an event fires with old "a".
        final String old = (this.ip == null ? "" : this.ip);
        if (!old.equals(ip)) {
            this.ip = ip;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "ip", old, ip);
            firePropertyChange(event);
        }
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public void setPort(final int port) {
        final int old = this.port;
        if (old != port) {
            this.port = port;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "port", old, port);
            firePropertyChange(event);
        }
    }

    @Override
    public String getSubnetmask() {
        return this.subnetmask;
    }

    @Override
    public void setSubnetmask(final String subnetmask) {
        final String old = (this.subnetmask == null ? "" : this.subnetmask);
        if (!old.equals(subnetmask)) {
            this.subnetmask = subnetmask;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "subnetmask", old, subnetmask);
            firePropertyChange(event);
        }
    }

    @Override
    public String getGateway() {
        return this.gateway;
    }

    @Override
    public void setGateway(final String gateway) {
        final String old = (this.gateway == null ? "" : this.gateway);
        if (!old.equals(gateway)) {
            this.gateway = gateway;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "gateway", old, gateway);
            firePropertyChange(event);
        }
    }

    @Override
    public String getHostname() {
        return this.hostname;
    }

    @Override
    public void setHostname(final String hostname) {
        final String old = (this.hostname == null ? "" : this.hostname);
        if (!old.equals(hostname)) {
            this.hostname = hostname;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "hostname", old, hostname);
            firePropertyChange(event);
        }
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public void setId(final long id) {
        final long old = this.id;
        if (old != id) {
            this.id = id;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "id", old, id);
            firePropertyChange(event);
        }
    }

    @Override
    public String getMac() {
        return this.mac;
    }

    @Override
    public void setMac(final String mac) {
        final String old = (this.mac == null ? "" : this.mac);
        if (!old.equals(mac)) {
            this.mac = mac;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "mac", old, mac);
            firePropertyChange(event);
        }
    }

    @Override
    public long getVersion() {
        return this.version;
    }

    @Override
    public void setVersion(final long version) {
        // BoSeServer overrides setVersion to also rebuild its plugin version; the event here fires
        // only when the number changes.
        final long old = this.version;
        if (old != version) {
            this.version = version;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "version", old, version);
            firePropertyChange(event);
        }
    }

    @Override
    public long getFeatures() {
        return this.features;
    }

    @Override
    public void setFeatures(final long features) {
        final long old = this.features;
        if (old != features) {
            this.features = features;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "features", old, features);
            firePropertyChange(event);
        }
    }

    @Override
    public long getCommands() {
        return this.commands;
    }

    @Override
    public void setCommands(final long commands) {
        final long old = this.commands;
        if (old != commands) {
            this.commands = commands;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "commands", old, commands);
            firePropertyChange(event);
        }
    }

    @Override
    public boolean isUdp() {
        return this.udp;
    }

    @Override
    public void setUdp(final boolean udp) {
        final boolean old = this.udp;
        if (old != udp) {
            this.udp = udp;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "udp", old, udp);
            firePropertyChange(event);
        }
    }

    @Override
    public boolean hasFeature(final long feature) {
        // True only when every bit of the mask is set. With features 5, hasFeature(5) and
        // hasFeature(4) hold, but hasFeature(3) fails since 5 & 3 = 1. A mask of 0 always passes.
        if ((this.features & feature) == feature) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasCommand(final long command) {
        // Commands count only when feature bit 4096 is set, so without it any commands value is
        // ignored. As with features, every bit of the mask must be present.
        if (hasFeature(IBAPFinder.IDevice.FEATURE_COMMANDS) && (this.commands & command) == command) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isOnline() {
        return this.online;
    }

    @Override
    public void setOnline(final boolean online) {
        final boolean old = this.online;
        if (old != online) {
            this.online = online;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "online", old, online);
            firePropertyChange(event);
        }
    }

    @Override
    public long getLastMessageTime() {
        return this.lastMessageTime;
    }

    @Override
    public void setLastMessageTime(final long lastMessageTime) {
        final long old = this.lastMessageTime;
        if (old != lastMessageTime) {
            this.lastMessageTime = lastMessageTime;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "lastMessageTime", old, lastMessageTime);
            firePropertyChange(event);
        }
    }

    @Override
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        if (!this.propertyChangeListeners.contains(listener)) {
            this.propertyChangeListeners.add(listener);
        }
    }

    @Override
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        this.propertyChangeListeners.remove(listener);
    }

    /**
     * Each property goes through its setter, so listeners get one event for each property that
     * actually differs, in the order listed. The listener set of this object is left as it is.
     */
    @Override
    public void update(final IBAPFinder.IDevice device) {
        setCommands(device.getCommands());
        setFeatures(device.getFeatures());
        setGateway(device.getGateway());
        setHostname(device.getHostname());
        setId(device.getId());
        setIp(device.getIp());
        setLastMessageTime(device.getLastMessageTime());
        setMac(device.getMac());
        setOnline(device.isOnline());
        setPort(device.getPort());
        setSubnetmask(device.getSubnetmask());
        setUdp(device.isUdp());
        setVersion(device.getVersion());

        // let subclasses copy their own properties from the source device
        if (device instanceof Device) {
            // The cast makes Java pick the protected update(Device) overload; without it the call
            // would resolve back to this method and recurse endlessly.
            update((Device) device);
        }
    }

    /**
     * Listeners must not add or remove listeners on this device from inside the callback, since
     * the HashSet is being iterated at that moment.
     */
    protected void firePropertyChange(final PropertyChangeEvent event) {
        for (final PropertyChangeListener listener : this.propertyChangeListeners) {
            listener.propertyChange(event);
        }
    }

    /**
     * Subclass hook called by update(IDevice) after the common properties are copied;
     * implementations check the source's type themselves.
     */
    protected abstract void update(final Device device);
}
