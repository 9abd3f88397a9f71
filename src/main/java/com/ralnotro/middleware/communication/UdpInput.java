package com.ralnotro.middleware.communication;

import com.ralnotro.middleware.communication.udp.UdpReceiver;

import java.util.Properties;

/**
 * The UdpInput class is a class that handle the UDP messages and errors.
 * It also handles the loading from its settings.
 */
public abstract class UdpInput extends Input {


    /**
     * Handle a new datagram.
     */
    public abstract void onDatagramReceived();

    /**
     * Handle end of a packet (a packet contains one or more datagrams).
     */
    public abstract void onEndOfPacket();

    public static class Settings extends Input.Settings {

        public Settings(String name) {
            this.name = name;
        }

        public UdpReceiver.Settings udpReceiverSettings = new UdpReceiver.Settings();
        public String serviceId;
        public String interfaceAddress;

        /**
         * Load the UdpInput Settings from the given properties.
         *
         * @param properties The opened properties
         * @param category   The category in the properties to load from, it will be prepended to the class fields
         */
        public void read(Properties properties, String category) {
            // A dot is appended, so category "Feed" with name "A" reads Feed.ServiceId,
            // Feed.InterfaceAddress, and receiver keys prefixed Feed.AUdpReceiver.
            category += ".";
            udpReceiverSettings.read(properties, category + name + "UdpReceiver" + ".");
            // Missing keys leave serviceId and interfaceAddress null.
            serviceId = properties.getProperty(category + "ServiceId");
            interfaceAddress = properties.getProperty(category + "InterfaceAddress");

        }
    }
}
