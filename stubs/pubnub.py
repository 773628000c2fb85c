#!/usr/bin/env python3
"""Stand-in for the PubNub network, which cannot be reached here.

Serves what pubnub-gson 4.20.0 calls, over plain HTTP on a loopback port: publish, the v2
subscribe long-poll (timetokens, several channels, the -pnpres presence channels with join, leave
and timeout events), heartbeat, leave and time. Channels are scoped by subscribe key; any keys are
accepted.

    python3 stubs/pubnub.py PORT
"""
import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

LONG_POLL_SECONDS = 250  # the client gives up on a subscribe after 310 s
KEPT_MESSAGES = 1000


class Network:
    def __init__(self):
        self.cond = threading.Condition()
        self.last_tt = 0
        self.messages = {}  # sub key -> [(timetoken, channel, payload, publisher uuid)]
        self.present = {}   # (sub key, channel) -> {uuid: (last seen, heartbeat seconds)}

    def timetoken(self):
        self.last_tt = max(self.last_tt + 1, int(time.time() * 10000000))
        return self.last_tt

    def post(self, sub_key, channel, payload, uuid):
        """Stores one message; the caller holds the lock."""
        tt = self.timetoken()
        kept = self.messages.setdefault(sub_key, [])
        kept.append((tt, channel, payload, uuid))
        del kept[:-KEPT_MESSAGES]
        self.cond.notify_all()
        return tt

    def presence_event(self, sub_key, channel, action, uuid):
        occupancy = len(self.present.get((sub_key, channel), {}))
        self.post(sub_key, channel + "-pnpres", {"action": action, "uuid": uuid, "occupancy": occupancy,
                                                  "timestamp": int(time.time())}, uuid)

    def seen(self, sub_key, channels, uuid, heartbeat):
        for channel in channels:
            if channel.endswith("-pnpres"):
                continue
            members = self.present.setdefault((sub_key, channel), {})
            joined = uuid not in members
            members[uuid] = (time.time(), heartbeat)
            if joined:
                self.presence_event(sub_key, channel, "join", uuid)

    def leave(self, sub_key, channels, uuid):
        for channel in channels:
            if self.present.get((sub_key, channel), {}).pop(uuid, None):
                self.presence_event(sub_key, channel, "leave", uuid)

    def expire(self):
        """Times out the clients that stopped calling within their heartbeat; runs forever."""
        while True:
            time.sleep(1)
            with self.cond:
                now = time.time()
                for (sub_key, channel), members in list(self.present.items()):
                    for uuid, (last, heartbeat) in list(members.items()):
                        if now - last > heartbeat:
                            del members[uuid]
                            self.presence_event(sub_key, channel, "timeout", uuid)

    def subscribe(self, sub_key, channels, tt, uuid, heartbeat):
        """The envelope of the messages after timetoken tt; waits for some when there are none."""
        end = time.time() + LONG_POLL_SECONDS
        with self.cond:
            self.seen(sub_key, channels, uuid, heartbeat)
            if tt == 0:
                return {"t": {"t": str(self.timetoken()), "r": 1}, "m": []}
            while True:
                found = [m for m in self.messages.get(sub_key, []) if m[0] > tt and m[1] in channels]
                left = end - time.time()
                if found or left <= 0:
                    break
                self.cond.wait(left)
            next_tt = max([m[0] for m in found] or [tt])
            return {"t": {"t": str(next_tt), "r": 1},
                    "m": [{"a": "1", "f": 0, "i": who, "p": {"t": str(t), "r": 1}, "k": sub_key, "c": channel,
                           "d": payload, "b": channel} for t, channel, payload, who in found]}


def main():
    port = int(sys.argv[1])
    network = Network()
    threading.Thread(target=network.expire, daemon=True).start()

    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def reply(self, status, body):
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            url = urlparse(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            parts = [unquote(p) for p in url.path.strip("/").split("/")]
            uuid = query.get("uuid", "")
            heartbeat = int(query.get("heartbeat", 300))
            if parts[:1] == ["time"]:
                with network.cond:
                    return self.reply(200, [network.timetoken()])
            if parts[:1] == ["publish"] and len(parts) == 7:
                _, _, sub_key, _, channel, _, message = parts
                try:
                    payload = json.loads(message)
                except ValueError:
                    return self.reply(400, [0, "Invalid JSON", "0"])
                with network.cond:
                    tt = network.post(sub_key, channel, payload, uuid)
                print("pubnub: %s on %s: %s" % (uuid, channel, message), flush=True)
                return self.reply(200, [1, "Sent", str(tt)])
            if parts[:2] == ["v2", "subscribe"] and len(parts) == 5:
                channels = [c for c in parts[3].split(",") if c and c != ","]
                envelope = network.subscribe(parts[2], channels, int(query.get("tt", 0)), uuid, heartbeat)
                return self.reply(200, envelope)
            if parts[:3] == ["v2", "presence", "sub-key"] and len(parts) == 7 and parts[6] in ("heartbeat", "leave"):
                channels = [c for c in parts[5].split(",") if c and c != ","]
                with network.cond:
                    if parts[6] == "heartbeat":
                        network.seen(parts[3], channels, uuid, heartbeat)
                    else:
                        network.leave(parts[3], channels, uuid)
                body = {"status": 200, "message": "OK", "service": "Presence"}
                if parts[6] == "leave":
                    body["action"] = "leave"
                return self.reply(200, body)
            self.reply(404, {"status": 404, "error": True, "message": "Not Found", "service": "stand-in"})

        def log_message(self, fmt, *args):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("pubnub on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
