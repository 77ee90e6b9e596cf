-- Configuration of this machine's XMPP server for the app's live chat: Debian's prosody, started by
-- stubs/prosody.sh, which sets PROSODY_DIR to target/prosody (data, log, pid file). Certificate paths
-- are taken from this file's folder.
--   * VirtualHost "localhost": R.string.host_name, where viewers log in (PlayStreamVP).
--   * VirtualHost "xmpp.server.example": the domain the publisher connects to (PublishStream);
--     prosody.sh makes it share the accounts of "localhost", which the REST stand-in registers.
--   * Component "conference.localhost": R.string.service_name, the chat rooms <StreamID>@...; a room
--     is made by the publisher's join and is open at once (no locking until configured). Messages
--     carry no XEP-0421 occupant id, so a history message's first extension is its delay stamp,
--     which is how the app tells history from live messages.
--   * c2s on 127.0.0.1:5222 with TLS required (XMPPChat's SecurityMode.required), using the build's
--     certificate (build-android.sh), converted to PEM by prosody.sh.
run_as_root = true
local dir = ENV_PROSODY_DIR
data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
certificates = "../target/tls"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "posix" }
modules_disabled = { "s2s", "s2s_auth_certs", "offline" }

authentication = "internal_hashed"
c2s_require_encryption = true
ssl = {
	certificate = "../target/tls/server.pem";
	key = "../target/tls/server.key";
}

VirtualHost "localhost"
VirtualHost "xmpp.server.example"

Component "conference.localhost" "muc"
	muc_room_locking = false
	muc_occupant_id = false
