/*
 * Builds the record of one BAP from either a binary answer packet or a '#'-separated text reply,
 * and adds DHCP, IPv6 and server-IP properties to those of Device. Both constructors fill the
 * record through the event-firing setters before any listener can register, so nobody is notified,
 * and both end by marking it online with the current time. Device.update copies the common fields
 * and then calls update(Device) here for the three extra ones.
 */
package de.zalderen.bapfinder;

import de.zalderen.bapfinder.localization.Messages;
import de.zalderen.bapfinder.tools.Tools;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class BAP extends Device implements IBAPFinder.IBAP {

    private boolean dhcp;

    private boolean ipv6;

    private String serverIP;

    private BAP() {
        this.dhcp = false;
        this.ipv6 = false;
        this.serverIP = null;
    }

    /**
     * Reads an int that must be MESSAGE_ANSWER (1), else an Exception is thrown. After it come the
     * IPv6 and DHCP flags, six strings and three longs, in the order of the setters below. The
     * port comes from the caller, not the packet, and a packet cut short makes the DataInputStream
     * reads throw EOFException.
     */
    public BAP(final byte[] data, final int port) throws Exception {
        this();

        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        final DataInputStream in = new DataInputStream(bais);

        int messageType = in.readInt();

        if (messageType != IBAPFinder.IMessage.MESSAGE_ANSWER) {
            throw new Exception(
                    "No answer to configuration request received");
        }

        setIpv6(in.readBoolean());
        setDhcp(in.readBoolean());
        setServerIP(Tools.readString(in));
        setIp(Tools.readString(in));
        setPort(port);
        setSubnetmask(Tools.readString(in));
        setGateway(Tools.readString(in));
        setHostname(Tools.readString(in));
        setMac(Tools.readString(in));
        setId(in.readLong());
        setFeatures(in.readLong());
        setVersion(in.readLong());

        // The commands long follows only when the features just read contain bit 4096, so this
        // check must come after setFeatures.
        if (hasFeature(Device.FEATURE_COMMANDS)) {
            setCommands(in.readLong());
        }

        setUdp(true);
        setOnline(true);
        setLastMessageTime(System.currentTimeMillis());
    }

    /**
     * Accepts id, id#mac or id#mac#version; the id and version must be decimal longs or
     * Long.parseLong throws. With three or more '#' no case matches, so only the id is set.
     */
    public BAP(final String content, final String ip) {
        this();

        long version = 0L;

        final StringBuffer data = new StringBuffer(content);
        if (data.indexOf("#") != -1) {
            int breakpoints = 0;
            for (int i = 0; i < data.length(); i++) {
                if (data.charAt(i) == '#') {
                    breakpoints++;
                }
            }

            setId(Long.parseLong(data.substring(0, data.indexOf("#"))));
            data.delete(0, data.indexOf("#") + 1);

            switch (breakpoints) {
                case 1:
                    setMac(data.toString());
                    setVersion(0L);
                    break;
                case 2:
                    setMac(data.substring(0, data.indexOf("#")));
                    data.delete(0, data.indexOf("#") + 1);
                    version = Long.parseLong(data.toString());
                    // For 30080702 the version becomes 20080702 and the features gain bits 1 and
                    // 4. The check below then adds bit 8, giving features 13.
                    if (version > 30000000L) {
                        setVersion(version - 10000000L);
                        setFeatures((getFeatures() | Device.FEATURE_HIGHSPEED | Device.FEATURE_DHCP));
                    } else {
                        setVersion(version);
                    }
                    if (getVersion() >= 20080702L) {
                        setFeatures((getFeatures() | Device.FEATURE_HOSTNAME));
                    }
                    break;
            }
        } else {
            setId(Long.parseLong(data.toString()));
            // A bare id carries no MAC, so a localized text fills that field.
            setMac(Messages.getString("BAPFinder.25"));
            setVersion(0L);
        }

        setIp(ip);
        setUdp(false);
        setOnline(true);
        setLastMessageTime(System.currentTimeMillis());
    }

    @Override
    public boolean isDhcp() {
        return this.dhcp;
    }

    @Override
    public void setDhcp(final boolean dhcp) {
        final boolean old = this.dhcp;
        if (old != dhcp) {
            this.dhcp = dhcp;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "dhcp", old, dhcp);
            firePropertyChange(event);
        }
    }

    @Override
    public boolean isIpv6() {
        return this.ipv6;
    }

    @Override
    public void setIpv6(final boolean ipv6) {
        final boolean old = this.ipv6;
        if (old != ipv6) {
            this.ipv6 = ipv6;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "ipv6", old, ipv6);
            firePropertyChange(event);
        }
    }

    @Override
    public String getServerIP() {
        return this.serverIP;
    }

    @Override
    public void setServerIP(final String serverIP) {
        // A null server IP compares as "", so setting "" over null fires nothing, and the event
        // reports "" as the old value.
        final String old = (this.serverIP == null ? "" : this.serverIP);
        if (!old.equals(serverIP)) {
            this.serverIP = serverIP;

            final PropertyChangeEvent event;
            event = new PropertyChangeEvent(this, "serverIP", old, serverIP);
            firePropertyChange(event);
        }
    }

    @Override
    protected void update(final Device device) {
        // A source of another Device type leaves DHCP, IPv6 and server IP unchanged.
        if (!(device instanceof BAP)) {
            return;
        }

        final BAP bap = (BAP) device;
        setDhcp(bap.isDhcp());
        setIpv6(bap.isIpv6());
        setServerIP(bap.getServerIP());
    }

    @Override
    public BAP clone() {
        // Fields are set directly, so no events fire. online, lastMessageTime and the listeners
        // are not copied, which leaves the copy offline, at time 0 and unobserved.
        final BAP bap = new BAP();

        bap.dhcp = this.dhcp;
        bap.ipv6 = this.ipv6;
        bap.ip = this.ip;
        bap.port = this.port;
        bap.serverIP = this.serverIP;
        bap.subnetmask = this.subnetmask;
        bap.gateway = this.gateway;
        bap.hostname = this.hostname;
        bap.id = this.id;
        bap.mac = this.mac;
        bap.version = this.version;
        bap.features = this.features;
        bap.commands = this.commands;
        bap.udp = this.udp;

        return bap;
    }
}
