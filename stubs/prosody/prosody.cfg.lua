-- Prosody, Debian's XMPP server, run on loopback for the app's messaging (see stubs/start-servers.sh).
-- The app's XMPP domain is chat.example (the hosts file points it at 127.0.0.1). The stub server
-- creates each registered user's account with prosodyctl; messages to a user who is offline wait
-- for the next login (mod_offline).
local here = os.getenv("PROSODY_HOME")
data_path = here .. "/target/data"
pidfile = here .. "/target/prosody.pid"
certificates = here .. "/target"
log = { info = here .. "/target/prosody.log" }
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}
admin_ports = {}
modules_enabled = { "roster", "saslauth", "disco", "offline", "ping", "posix" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
VirtualHost "chat.example"
