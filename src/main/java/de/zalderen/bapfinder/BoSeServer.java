/*
 * Builds the record of a server from a binary answer packet and keeps a PluginVersion derived from
 * the firmware version for display. The packet layout matches BAP's without the IPv6, DHCP and
 * server-IP fields: message type, five strings, id, features and version, then commands only when
 * feature bit 4096 is set.
 */
package de.zalderen.bapfinder;

import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.tools.Tools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class BoSeServer extends Device implements IBAPFinder.IBoSeServer {

    private PluginVersion pluginVersion;

    private BoSeServer() {
        // nothing to do
    }

    /**
     * Throws when the first int is not MESSAGE_ANSWER (1); the port is the caller's, not read from
     * the packet.
     */
    public BoSeServer(final byte[] data, final int port) throws Exception {
        this();

        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        final DataInputStream in = new DataInputStream(bais);

        int messageType = in.readInt();

        if (messageType != IBAPFinder.IMessage.MESSAGE_ANSWER) {
            throw new Exception("No answer to configuration request received");
        }

        setIp(Tools.readString(in));
        setPort(port);
        setSubnetmask(Tools.readString(in));
        setGateway(Tools.readString(in));
        setHostname(Tools.readString(in));
        setMac(Tools.readString(in));
        setId(in.readLong());
        setFeatures(in.readLong());
        setVersion(in.readLong());

        if (hasFeature(Device.FEATURE_COMMANDS)) {
            setCommands(in.readLong());
        }

        setUdp(true);
        setOnline(true);
        setLastMessageTime(System.currentTimeMillis());
    }

    @Override
    public void setVersion(final long version) {
        super.setVersion(version);
        this.pluginVersion = new PluginVersion(version);
    }

    @Override
    protected void update(final Device device) {
        // nothing to do
    }

    @Override
    public BoSeServer clone() {
        // Fields are assigned directly, so no events fire and setVersion does not run for the
        // copy; its pluginVersion is copied with the version.
        final BoSeServer boseServer = new BoSeServer();

        boseServer.ip = this.ip;
        boseServer.port = this.port;
        boseServer.subnetmask = this.subnetmask;
        boseServer.gateway = this.gateway;
        boseServer.hostname = this.hostname;
        boseServer.id = this.id;
        boseServer.mac = this.mac;
        boseServer.version = this.version;
        boseServer.pluginVersion = this.pluginVersion;
        boseServer.features = this.features;
        boseServer.commands = this.commands;
        boseServer.udp = this.udp;

        return boseServer;
    }

    @Override
    public String getVersionString() {
        // The fallback text is returned only when setVersion has never run on this object.
        if (this.pluginVersion == null) {
            return "00.00.00 Build 0000";
        }
        return this.pluginVersion.getVersionString();
    }
}
