/*
 * Mutable parameters for one network check. CheckNetWorkUtil reads type to pick the checker, and
 * that checker reads the other fields it needs.
 */
package kd.ai.gai.flow.network;

/**
 * 网络检测参数。
 * <p>
 * The type chooses the check: CURL reads url, PING and TELNET use ipOrHostName, TELNET also port.
 * The timeout, in milliseconds, is 3000 unless set.
 */
public class CheckBean {

    /**
     * Picks the checker in CheckNetWorkUtil.check; any value other than CURL and PING goes to the
     * telnet checker.
     */
    public enum Type {
        CURL, PING, TELNET
    }

    private Type type;
    private String url;
    private String ipOrHostName;
    /**
     * Stays 0 unless set; of the three checks, only telnet is described as using it.
     */
    private int port;
    private int timeout = 3000;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIpOrHostName() {
        return ipOrHostName;
    }

    public void setIpOrHostName(String ipOrHostName) {
        this.ipOrHostName = ipOrHostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
