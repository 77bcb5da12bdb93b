/*
 * Mutable holder for an SBC host, port and transport type code, with equality and hashing over all
 * three fields.
 */
package com.syvitec.sdk.voip.sbc;

public class SBCServer {

    private String host;
    private int port;
    private int type;

    public SBCServer(){}

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Type 2 prints TCP, type 3 prints TLS, and any other code prints an empty transport; e.g.
        // host h, port 10, type 3 gives [h:10; transport=TLS].
        String trasportStr = "";
        if(type == 2){
            trasportStr = "TCP";
        }else if(type == 3){
            trasportStr = "TLS";
        }
        return "[" + host + ":" + port + "; transport=" + trasportStr + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SBCServer sbcServer = (SBCServer) o;

        if (port != sbcServer.port) return false;
        if (type != sbcServer.type) return false;
        // Two null hosts compare equal, which matches hashCode using 0 for a null host.
        return host != null ? host.equals(sbcServer.host) : sbcServer.host == null;
    }

    @Override
    public int hashCode() {
        int result = host != null ? host.hashCode() : 0;
        result = 31 * result + port;
        result = 31 * result + type;
        return result;
    }
}
