/*
 * Stand-in for the flazr RTMP library: the parameters of one client connection (server, port,
 * application, stream name, credentials) and the publish type ("live").
 */
package com.flazr.rtmp.client;

import java.util.Map;

public class ClientOptions {

    private final String host;
    private final int port;
    private final String appName;
    private final String streamName;
    private final String userName;
    private final String password;
    private final String fileToPublish;
    private final boolean rtmpe;
    private final Map<String, Object> params;
    private String publishType;

    /**
     * @param fileToPublish a recorded file to publish instead of a live source; live publishing
     *                      passes null
     * @param rtmpe         encrypted handshake; only the plain handshake is implemented (false)
     * @param params        extra properties for the connect command object, or null
     */
    public ClientOptions(String host, int port, String appName, String streamName, String userName,
                         String password, String fileToPublish, boolean rtmpe, Map<String, Object> params) {
        this.host = host;
        this.port = port;
        this.appName = appName;
        this.streamName = streamName;
        this.userName = userName;
        this.password = password;
        this.fileToPublish = fileToPublish;
        this.rtmpe = rtmpe;
        this.params = params;
    }

    /** publish as a live stream: the second argument of the publish command */
    public void publishLive() {
        publishType = "live";
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getAppName() {
        return appName;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getPublishType() {
        return publishType;
    }

    /** the tcUrl of the connect command: rtmp://host:port/app */
    public String getTcUrl() {
        return "rtmp://" + host + ":" + port + "/" + appName;
    }

    @Override
    public String toString() {
        return getTcUrl() + "/" + streamName + " publish:" + publishType
                + (fileToPublish != null ? " file:" + fileToPublish : "") + (rtmpe ? " rtmpe" : "");
    }
}
