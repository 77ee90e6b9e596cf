/*
 * Keeps one Smack XMPP TCP connection and one multi-user chat room, and forwards room events to a
 * ChatRoomListener. Callers are expected to run CreateXMPPConnection to build the settings, then
 * ConnectionProcessing to create and connect, then LoginProcessing and JoinChatRoomProcessing, and
 * only then SendMessageToChatRoom or KickUserFromChatRoom. Credentials and the last nickname are
 * kept in fields, so that after an automatic reconnection the connection listener can log in and
 * rejoin by itself. LogoutProcessing leaves the room and drops the connection, so the next
 * ConnectionProcessing builds a new connection.
 */
package tv.allevik.omnideo.HelperUtility;

import java.io.IOException;

import logger.Log;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.TCPInitializer;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class XMPPChat {
    private final String TAG = "XMPPChat";
    private String userName;
    private String password;
    /**
     * Nickname from the last JoinChatRoomProcessing call, used again to rejoin after automatic
     * reconnection.
     */
    private String joinRoomByID;
    private XMPPTCPConnection connection;
    /**
     * Set only by CreateXMPPConnection; ConnectionProcessing builds from it when no connection
     * exists, so CreateXMPPConnection must run first.
     */
    private XMPPTCPConnectionConfiguration.Builder configBuilder;
    public MultiUserChat _multiUserChat;
    public String RoomId;
    /**
     * Last participant whose kick was forwarded, or "" after a repeat kick for that participant
     * was swallowed.
     */
    private String _kickedParticipant;
    /**
     * May be null; every callback checks it before forwarding.
     */
    public ChatRoomListener chatRoomListener;

    /**
     * Stores only the room address; nothing is connected until ConnectionProcessing runs.
     */
    public XMPPChat(String roomId) {
        this.RoomId = roomId;
    }
    public void setChatRoomListen(ChatRoomListener listen) {
        this.chatRoomListener = listen;
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    public boolean isJoined() {
        return _multiUserChat != null && _multiUserChat.isJoined();
    }

    public void setLoginCredential(String userName, String pwd) {
        this.userName = userName;
        this.password = pwd;
    }

    /**
     * The room is left before disconnecting so the leave goes out while the link is still open; if
     * leaving throws NotConnectedException, disconnect still runs.
     */
    public void LogoutProcessing() {
        if (connection != null && connection.isConnected()) {
            try {
                Log.d(TAG, "[LogoutProcessing] Leave chat room");
                if (this._multiUserChat != null) {
                    this._multiUserChat.leave();
                }
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "[LogoutProcessing] " + e.getMessage());
                e.printStackTrace();
            }
            Log.d(TAG, "[LogoutProcessing] Disconnect");
            connection.disconnect();
            // With the field null, the next ConnectionProcessing creates a new connection and
            // registers its listeners again.
            connection = null;
        }
    }

    /**
     * Only stores settings; no network activity happens here.
     */
    public void CreateXMPPConnection(String hostServer, String serviceName, int port, String disableSecurityMode) {
        TCPInitializer tcpInitial = new TCPInitializer();
        tcpInitial.initialize();

        // Boolean.parseBoolean is true only for "true" in any case, so "TRUE" disables TLS while
        // "yes", "" or null make it required.
        ConnectionConfiguration.SecurityMode securityMode = Boolean.parseBoolean(disableSecurityMode)
            ? ConnectionConfiguration.SecurityMode.disabled
            : ConnectionConfiguration.SecurityMode.required;

        this.configBuilder = XMPPTCPConnectionConfiguration.builder();
        this.configBuilder.setHost(hostServer)
            .setServiceName(serviceName)
            .setPort(port)
            .setResource(null)
            .setSecurityMode(securityMode)
            .setDebuggerEnabled(true)
            .setConnectTimeout(30000);
    }

    /**
     * Creates and wires the connection only when none exists; repeated calls just call connect
     * again on the same object. Failures are logged and swallowed, so callers must check
     * isConnected.
     */
    public void ConnectionProcessing() {

        if(connection == null) {
            Log.d(TAG, "[ConnectionProcessing] Create instance...");
            connection = new XMPPTCPConnection(this.configBuilder.build());
            // Waits 15000 ms for replies to requests such as login or join.
            connection.setPacketReplyTimeout(15000);

            Log.d(TAG, "[ConnectionProcessing] Add event listeners...");
            connection.addConnectionListener(new ConnectionListener() {
                @Override
                public void connected(final XMPPConnection connection) {
                    Log.d(TAG, "[XMPPConnection] connected");
                }

                @Override
                public void authenticated(XMPPConnection connection, boolean resumed) {
                    Log.d(TAG, "[XMPPConnection] authenticated: " + resumed);
                }

                @Override
                public void connectionClosed() {
                    Log.d(TAG, "[XMPPConnection] connectionClosed");
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    Log.e(TAG, "[connectionClosedOnError] " + e.toString());
                    e.printStackTrace();
                }

                // Runs after the library restores the link: it logs in again with the stored
                // credentials and rejoins with the stored nickname. Passing true keeps the room
                // listeners from being added a second time.
                @Override
                public void reconnectionSuccessful() {
                    Log.d(TAG, "[reconnectionSuccessful]...");
                    try {
                        LoginProcessing();
                        JoinChatRoomProcessing(joinRoomByID, true);
                    } catch (Exception e) {
                        Log.e(TAG, "[reconnectionSuccessful] " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void reconnectingIn(int seconds) {
                    Log.d(TAG, "[reconnectingIn] reconnect in " + seconds);
                    if (chatRoomListener != null) {
                        chatRoomListener.onReconnectInSecond(seconds);
                    }
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    Log.e(TAG, "[ReconnectionFailed] " + e.toString());
                    e.printStackTrace();
                    if (chatRoomListener != null) {
                        chatRoomListener.onReconnectFailed(e);
                    }

                }
            });

            Log.d(TAG, "[ConnectionProcessing] Get ReconnectionManager instance...");
            // Automatic reconnection with a fixed delay of 10 seconds between attempts; each
            // countdown reaches reconnectingIn.
            ReconnectionManager manager = ReconnectionManager.getInstanceFor(connection);

            Log.d(TAG, "[ConnectionProcessing] enableAutomaticReconnection");
            manager.enableAutomaticReconnection();

            Log.d(TAG, "[ConnectionProcessing] setFixedDelay=10s");
            manager.setFixedDelay(10);

            Log.d(TAG, "[ConnectionProcessing] Get PingManager instance...");
            PingManager pingManager = PingManager.getInstanceFor(connection);

            Log.d(TAG, "[ConnectionProcessing] setPingInterval = 120s");
            // Pings every 120 seconds; a failed ping is only logged.
            pingManager.setPingInterval(120);

            Log.d(TAG, "[ConnectionProcessing] registerPingFailedListener");
            pingManager.registerPingFailedListener(new PingFailedListener() {
                @Override
                public void pingFailed() {
                    Log.e(TAG, "Ping failed.");
                }
            });
        }

        try {
            Log.d(TAG, "[ConnectionProcessing] connection.connect");
            connection.connect();
        }  catch (SmackException e) {
            Log.d(TAG, "[ConnectionProcessing] SmackException: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "[ConnectionProcessing] SmackException: " + e.getMessage());
            e.printStackTrace();
        } catch (XMPPException e) {
            Log.d(TAG, "[ConnectionProcessing] XMPPException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "[ConnectionProcessing] Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Uses the credentials from setLoginCredential; if none were set, the null user name throws
     * inside the try and the result is false.
     */
    public boolean LoginProcessing() {
        return LoginProcessing(this.userName, this.password);
    }

    /**
     * Returns true on success or when already logged in, and false when not connected or on any
     * other failure.
     */
    public boolean LoginProcessing(String user, String pwd) {
        Log.d(TAG, "[LoginProcessing] ...");
        if(connection != null && connection.isConnected()) {
            try {
                Log.d(TAG,  String.format("[LoginProcessing] Trying to login with user: %s", user));
                // Smack 4.1 gives SASL the name as is; the server wants the local part of "user@host"
                connection.login(user.split("@")[0], pwd);
                return true;
            } catch (SmackException.AlreadyLoggedInException e) {
                Log.e(TAG, "[LoginProcessing] Already Logged in: " + e.getMessage());
                return true;
            } catch (Exception e) {
                Log.e(TAG, "[LoginProcessing] Exeption: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        } else {
            Log.d(TAG, "[LoginProcessing] Connection null or not connect yet");
            return false;
        }
    }

    /**
     * A first join, so the room listeners get registered.
     */
    public void JoinChatRoomProcessing(String idUser) {
        JoinChatRoomProcessing(idUser, false);
    }

    /**
     * The nickname is stored before the connection check, so a later reconnection uses it even if
     * this join is skipped. Join errors are only logged; callers should check isJoined.
     */
    public void JoinChatRoomProcessing(String idUser, boolean isReconnection) {
        Log.d(TAG,  String.format("[JoinChatRoomProcessing] idUser: %s, reconnect: %s", idUser, Boolean.toString(isReconnection)));
        this.joinRoomByID = idUser;

        if (connection != null && connection.isConnected()) {
            Log.d(TAG, "[JoinChatRoomProcessing] Get MultiUserChatManager instance...");
            MultiUserChatManager mgr = MultiUserChatManager.getInstanceFor(connection);

            Log.d(TAG, "[JoinChatRoomProcessing] RoomId: " + this.RoomId);
            _multiUserChat = mgr.getMultiUserChat(this.RoomId);

            if (!isReconnection) {
                Log.d(TAG, "[JoinChatRoomProcessing] Register room event listener...");
                // Skipped on reconnection to avoid adding the listeners again, which would deliver
                // every event twice.
                MessageListenFromChatRoom(_multiUserChat);
            }

            try {
                Log.d(TAG, "[JoinChatRoomProcessing] joining...");
                _multiUserChat.join(idUser);
                Log.d(TAG, "[JoinChatRoomProcessing] " + (_multiUserChat.isJoined() ? "SUCCESSFUL" : "ERROR"));

            } catch (SmackException.NoResponseException e) {
                Log.e(TAG, "[JoinChatRoomProcessing] NoResponseException: " + e.getMessage());
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                Log.e(TAG, "[JoinChatRoomProcessing] XMPPErrorException: " + e.getMessage());
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "[JoinChatRoomProcessing] NotConnectedException: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "[JoinChatRoomProcessing] Connection null or not connect yet");
        }
    }

    /**
     * Adds a message listener that forwards messages with a non-empty body. Adds a participant
     * listener that forwards joins, leaves and kicks; other status changes are ignored or only
     * logged.
     */
    private void MessageListenFromChatRoom(final MultiUserChat multiChat) {
        if (multiChat == null) return;
        Log.d(TAG, "[MessageListenFromChatRoom] Event registering...");

        multiChat.addMessageListener(new MessageListener() {
            @Override
            public void processMessage(Message message) {
                if(message != null && message.getBody() != null && message.getBody().length() > 0) {
                    // The sender address is used as the log tag and the body as the message.
                    Log.i(String.format("Receive message from %s: ", message.getFrom()), message.getBody());
                    if (chatRoomListener != null) {
                        chatRoomListener.onMessageReceive(message);
                    }
                }
            }
        });

        multiChat.addParticipantStatusListener(new ParticipantStatusListener() {
            @Override
            public void adminGranted(String participant) {
            }

            @Override
            public void adminRevoked(String participant) {
            }

            @Override
            public void banned(String participant, String by, String reason) {
            }

            @Override
            public void joined(String participant) {
                Log.d(TAG, "[addParticipantStatusListener] joined. " + participant);
                if (chatRoomListener != null) {
                    chatRoomListener.onParticipantJoined(participant);
                }
            }

            @Override
            public void kicked(String participant, String by, String reason) {
                Log.d(TAG, String.format("[kicked] participant: %s, actor: %s, reason: %s", participant, by, reason));

                // A repeated kick event for the same participant is reported only once
                if (_kickedParticipant != null && !_kickedParticipant.isEmpty() && _kickedParticipant.equals(participant)) {
                    _kickedParticipant = "";
                    return;
                }

                _kickedParticipant = participant;
                if (chatRoomListener != null) {
                    chatRoomListener.onParticipantKicked(participant, by, reason);
                }
            }

            @Override
            public void left(String participant) {
                Log.d(TAG, "[addParticipantStatusListener] left. " + participant);
                if (chatRoomListener != null) {
                    chatRoomListener.onParticipantLeft(participant);
                }
            }

            @Override
            public void membershipGranted(String participant) {
            }

            @Override
            public void membershipRevoked(String participant) {
            }

            @Override
            public void moderatorGranted(String participant) {
            }

            @Override
            public void moderatorRevoked(String participant) {
            }

            @Override
            public void nicknameChanged(String participant, String newNickname) {
                Log.d(TAG, "[nicknameChanged] " + participant + ", " + newNickname);
            }

            @Override
            public void ownershipGranted(String participant) {
            }
            @Override
            public void ownershipRevoked(String participant) {
            }


            @Override
            public void voiceGranted(String participant) {
            }

            @Override
            public void voiceRevoked(String participant) {
            }
        });
    }


    /**
     * Reports failure as false instead of throwing, both when not connected or joined and when the
     * send fails.
     */
    public boolean SendMessageToChatRoom(String data) {
        try {
            if(isConnected() && isJoined()) {
                Log.d(TAG, "[SendMessageToChatRoom] Sending...");
                _multiUserChat.sendMessage(data);
                return true;
            } else {
                Log.e(TAG, "[SendMessageToChatRoom] Not connect or not join the room");
                return false;
            }
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, "[SendMessageToChatRoom] Exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * userName is the occupant's room nickname. The server rejects the kick with an XMPP error
     * unless this user has the right to kick, and that case returns false.
     */
    public boolean KickUserFromChatRoom(String userName, String reason) {
        Log.d(TAG, "[KickUserFromChatRoom] Start....");
        try {
            if(isConnected() && isJoined()) {
                Log.d(TAG, String.format("[KickUserFromChatRoom] Kick user %s with reason %s...", userName, reason));
                Log.e(TAG, "_multiUserChat.kickParticipant(userName, reason);" + userName);
                _multiUserChat.kickParticipant(userName, reason);
                return  true;
            } else {
                Log.e(TAG, "[KickUserFromChatRoom] Not connect or not join the room");
                return false;
            }
        } catch (XMPPException.XMPPErrorException e) {
            Log.e(TAG, "[KickUserFromChatRoom] Exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (SmackException.NoResponseException e) {
            Log.e(TAG, "[KickUserFromChatRoom] Exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, "[KickUserFromChatRoom] Exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }finally {
            Log.d(TAG, "[KickUserFromChatRoom] End.");

        }
    }

    /**
     * Room and reconnection events forwarded by XMPPChat; set with setChatRoomListen.
     */
    public interface ChatRoomListener {
        void onMessageReceive(Message message);
        void onParticipantKicked(String participant, String by, String reason);
        void onParticipantJoined(String participant);
        void onParticipantLeft(String participant);

        void onReconnectInSecond(int seconds);
        void onReconnectFailed(Exception e);
    }
}
