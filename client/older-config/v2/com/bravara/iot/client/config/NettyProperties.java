/*
 * Holds the settings bound from properties under the "netty" prefix: the enabled switch, host and
 * ports, thread counts, backlog, keepalive, SSL keystore and nested MQTT connect options. Spring
 * fills it through the setters. MqttClientAutoConfiguration reads it to build the client, and its
 * mqtt options supply the default topic. equals, hashCode and toString cover all twelve fields, in
 * field order.
 */
package com.bravara.iot.client.config;

import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 * Description: netty参数
 */
@ConfigurationProperties(prefix = "netty")
public class NettyProperties {
    /**
     * Matches the netty.enabled condition on the auto-configuration. With the false default,
     * nothing is configured unless the property is set to true.
     */
    private boolean enabled = false;

    /**
     * There is no default, so the host stays null unless bound.
     */
    private String host;

    /**
     * Unbound int settings such as port, wsPort and bossThread stay at 0.
     */
    private int port;

    private int wsPort;

    private int bossThread;

    private int workThread = 4;

    private int backlog = 50;

    private boolean keepalive = true;

    private boolean ssl = false;

    private String keyStore;

    private String keyStorePassword;

    /**
     * This stays null if no netty.mqtt properties are given. It must be set whenever no
     * MqttListener beans exist, because the default-topic path calls getMqtt().getTopic().
     */
    private MqttConnectOptions mqtt;

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public int getWsPort() {
        return this.wsPort;
    }

    public int getBossThread() {
        return this.bossThread;
    }

    public int getWorkThread() {
        return this.workThread;
    }

    public int getBacklog() {
        return this.backlog;
    }

    public boolean isKeepalive() {
        return this.keepalive;
    }

    public boolean isSsl() {
        return this.ssl;
    }

    public String getKeyStore() {
        return this.keyStore;
    }

    public String getKeyStorePassword() {
        return this.keyStorePassword;
    }

    public MqttConnectOptions getMqtt() {
        return this.mqtt;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public void setWsPort(final int wsPort) {
        this.wsPort = wsPort;
    }

    public void setBossThread(final int bossThread) {
        this.bossThread = bossThread;
    }

    public void setWorkThread(final int workThread) {
        this.workThread = workThread;
    }

    public void setBacklog(final int backlog) {
        this.backlog = backlog;
    }

    public void setKeepalive(final boolean keepalive) {
        this.keepalive = keepalive;
    }

    public void setSsl(final boolean ssl) {
        this.ssl = ssl;
    }

    public void setKeyStore(final String keyStore) {
        this.keyStore = keyStore;
    }

    public void setKeyStorePassword(final String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setMqtt(final MqttConnectOptions mqtt) {
        this.mqtt = mqtt;
    }

    /**
     * Compares the primitive fields first, then the four reference fields with null-aware checks.
     * Two nulls count as equal, and null against a value does not.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof NettyProperties)) {
            return false;
        } else {
            NettyProperties other = (NettyProperties) o;
            // Asking the other object's canEqual keeps equality symmetric when a subclass
            // overrides canEqual to reject plain instances.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isEnabled() != other.isEnabled()) {
                return false;
            } else if (this.getPort() != other.getPort()) {
                return false;
            } else if (this.getWsPort() != other.getWsPort()) {
                return false;
            } else if (this.getBossThread() != other.getBossThread()) {
                return false;
            } else if (this.getWorkThread() != other.getWorkThread()) {
                return false;
            } else if (this.getBacklog() != other.getBacklog()) {
                return false;
            } else if (this.isKeepalive() != other.isKeepalive()) {
                return false;
            } else if (this.isSsl() != other.isSsl()) {
                return false;
            } else {
                Object this$host = this.getHost();
                Object other$host = other.getHost();
                if (this$host == null) {
                    if (other$host != null) {
                        return false;
                    }
                } else if (!this$host.equals(other$host)) {
                    return false;
                }

                Object this$keyStore = this.getKeyStore();
                Object other$keyStore = other.getKeyStore();
                if (this$keyStore == null) {
                    if (other$keyStore != null) {
                        return false;
                    }
                } else if (!this$keyStore.equals(other$keyStore)) {
                    return false;
                }

                Object this$keyStorePassword = this.getKeyStorePassword();
                Object other$keyStorePassword = other.getKeyStorePassword();
                if (this$keyStorePassword == null) {
                    if (other$keyStorePassword != null) {
                        return false;
                    }
                } else if (!this$keyStorePassword.equals(other$keyStorePassword)) {
                    return false;
                }

                Object this$mqtt = this.getMqtt();
                Object other$mqtt = other.getMqtt();
                if (this$mqtt == null) {
                    if (other$mqtt != null) {
                        return false;
                    }
                } else if (!this$mqtt.equals(other$mqtt)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Subclasses that add state can override this to refuse equality with a base NettyProperties.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof NettyProperties;
    }

    /**
     * Folds every field into a running result with multiplier 59. Booleans map to 79 or 97 and
     * null references map to 43, so it agrees with equals. For example, with enabled false and
     * port 0, result goes 1*59+97=156, then 156*59+0=9204. The int arithmetic silently wraps on
     * overflow.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isEnabled() ? 79 : 97);
        result = result * PRIME + this.getPort();
        result = result * PRIME + this.getWsPort();
        result = result * PRIME + this.getBossThread();
        result = result * PRIME + this.getWorkThread();
        result = result * PRIME + this.getBacklog();
        result = result * PRIME + (this.isKeepalive() ? 79 : 97);
        result = result * PRIME + (this.isSsl() ? 79 : 97);
        Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        Object $keyStore = this.getKeyStore();
        result = result * PRIME + ($keyStore == null ? 43 : $keyStore.hashCode());
        Object $keyStorePassword = this.getKeyStorePassword();
        result = result * PRIME + ($keyStorePassword == null ? 43 : $keyStorePassword.hashCode());
        Object $mqtt = this.getMqtt();
        result = result * PRIME + ($mqtt == null ? 43 : $mqtt.hashCode());
        return result;
    }

    /**
     * Prints each field by name through its getter, including the keyStorePassword value and
     * mqtt's own toString.
     */
    public String toString() {
        return "NettyProperties(enabled=" + this.isEnabled() + ", host=" + this.getHost() + ", port=" + this.getPort() + ", wsPort=" + this.getWsPort() + ", bossThread=" + this.getBossThread() + ", workThread=" + this.getWorkThread() + ", backlog=" + this.getBacklog() + ", keepalive=" + this.isKeepalive() + ", ssl=" + this.isSsl() + ", keyStore=" + this.getKeyStore() + ", keyStorePassword=" + this.getKeyStorePassword() + ", mqtt=" + this.getMqtt() + ")";
    }
}
