#!/usr/bin/env python3
"""Stand-in for the navcode delivery backend, which cannot be had here.

Serves every route of Utility/Endpoints that the app calls, on a loopback port, with state in
memory seeded from backend-seed.json. One-time codes are printed to the log (the SMS gateway).

    python3 stubs/backend.py PORT [--seed FILE] [--token-ttl SECONDS] [--refresh-interval SECONDS]
"""
import argparse
import base64
import json
import random
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Backend:
    def __init__(self, seed, token_ttl, refresh_interval):
        self.lock = threading.Lock()
        self.token_ttl = token_ttl
        self.refresh_interval = refresh_interval
        self.publish_key = "pub-c-" + secrets.token_hex(8)
        self.subscribe_key = "sub-c-" + secrets.token_hex(8)
        self.drivers = {}   # phone -> driver
        self.sessions = {}  # session token -> (phone, expiry)
        self.refresh = {}   # refresh token -> phone
        for d in seed.get("drivers", []):
            self.add_driver(d["name"], d["phone"], d.get("driverId"))
        self.orders = [dict(o, driver=None, status=0, app_status=0, rejected_by=[]) for o in seed.get("orders", [])]
        self.next_order = 1 + max([int(o["order_id"]) for o in self.orders] or [0])

    def add_driver(self, name, phone, driver_id=None):
        driver = {"driverId": driver_id or "d%d" % (len(self.drivers) + 1), "name": name, "phone": phone,
                  "otp": None, "status": 0, "checked_in": False}
        self.drivers[phone] = driver
        return driver

    def new_tokens(self, driver):
        session, refresh = secrets.token_hex(16), secrets.token_hex(16)
        self.sessions[session] = (driver["phone"], time.time() + self.token_ttl)
        self.refresh[refresh] = driver["phone"]
        return {"sessiontoken": session, "refreshtoken": refresh}

    def send_otp(self, driver):
        driver["otp"] = "%06d" % random.randrange(1000000)
        print("SMS to %s: your navcode code is %s" % (driver["phone"], driver["otp"]), flush=True)

    def session_reply(self, driver, encoded):
        keys = [self.publish_key, self.subscribe_key]
        if encoded:
            keys = [base64.b64encode(k.encode()).decode() for k in keys]
        return {"driverId": driver["driverId"], "name": driver["name"], "phone": driver["phone"],
                "PubnubPublishKey": keys[0], "PubnubSubscribeKey": keys[1],
                "PresenceChn": "presence_" + driver["driverId"], "serverChannel": "dispatcher",
                "chatChannel": "chat_" + driver["driverId"], "timer": str(self.refresh_interval)}

    def held(self, driver):
        """The caller's orders, most advanced first."""
        mine = [o for o in self.orders if o["driver"] == driver["phone"] and o["app_status"] != 4]
        return sorted(mine, key=lambda o: -o["app_status"])

    def find(self, order_id):
        return next((o for o in self.orders if order_id in (o["order_id"], o["order_id_mongo"])), None)

    @staticmethod
    def details(order):
        keys = ("order_id", "order_id_mongo", "client_name", "client_phone", "order_amount", "delivery_fee",
                "total_amount", "pick_up_branch")
        return {k: order.get(k, "") for k in keys}

    def handle(self, route, token, body):
        """Returns the reply for one request; every reply has errFlag, errNum and errMsg."""
        if route == "driver/registration":
            if body.get("phone_number") in self.drivers:
                return fail("This phone is already registered", flag="1")
            driver = self.add_driver(body.get("name", ""), body.get("phone_number", ""))
            self.send_otp(driver)
            return ok(flag="0", **self.new_tokens(driver), **self.session_reply(driver, True))
        if route == "driver/login":
            driver = self.drivers.get(body.get("phone_number", "").strip())
            if driver is None:
                return fail("No driver has this phone number")
            driver["fcm_token"] = body.get("fcm_token")
            self.send_otp(driver)
            return ok(**self.new_tokens(driver))
        if route == "driver/refreshtoken":
            phone = self.refresh.get(body.get("refreshtoken"))
            if phone is None:
                return fail("Unknown refresh token")
            session = secrets.token_hex(16)
            self.sessions[session] = (phone, time.time() + self.token_ttl)
            return ok(sessiontoken=session)

        phone, expiry = self.sessions.get(token, (None, 0))
        if phone is None:
            return fail("Unknown session", num=1001)
        if expiry < time.time():
            return fail("Session expired", num=1010)
        driver = self.drivers[phone]
        held = self.held(driver)

        if route == "driver/validateotp":
            if driver["otp"] is None or body.get("otp_code") != driver["otp"]:
                return fail("Wrong code")
            driver["otp"] = None
            return ok(**self.new_tokens(driver), **self.session_reply(driver, True))
        if route == "driver/changestatus":
            driver["status"] = int(body.get("status", 0))
            if driver["status"] == 0:
                driver["checked_in"] = False
            return ok(driverStatus=driver["status"])
        if route == "driver/checkin":
            if driver["status"] != 1:
                return fail("Go online before checking in")
            driver.update(checked_in=True, latitude=body.get("latitude"), longitude=body.get("longitude"))
            return ok()
        if route == "driver/status":
            if driver["status"] == 0:
                return ok(driverStatus=0)
            if held:
                two_waiting = len(held) > 1 and held[0]["app_status"] == 1
                return ok(driverStatus=2, appStatus=6 if two_waiting else held[0]["app_status"])
            return ok(driverStatus=1 if driver["checked_in"] else 3)
        if route in ("driver/gpsstatus", "driver/appversion", "driver/refreshfcmtoken"):
            driver[route.split("/")[1]] = body
            if route == "driver/appversion":
                return ok(locationRefreshInterval=str(self.refresh_interval),
                          pubnubPublishKey=self.publish_key, pubnubSubscribeKey=self.subscribe_key)
            return ok()
        if route in ("driver/acceptorder", "driver/rejectorder"):
            order = self.find(str(body.get("orderId", "")))
            if order is None or order["app_status"] == 4:
                return fail("No such order", num=404)
            if route == "driver/rejectorder":
                order["rejected_by"].append(phone)
                return ok()
            if order["driver"] not in (None, phone):
                return fail("Order already assigned", num=201, errCode=201)
            order.update(driver=phone, status=1, app_status=1)
            return ok()
        if route == "driver/orderdetails":
            return ok(orderDetails=self.details(held[0])) if held else fail("No current order", num=404)
        if route == "driver/doubleorderdetails":
            if len(held) < 2:
                return fail("Fewer than two orders", num=404)
            first, second = sorted(held[:2], key=lambda o: o["order_id"])
            return ok(orderDetails=self.details(first), orderDetails2=self.details(second))
        if route == "driver/updateorderstatus":
            order = self.find(str(body["order_id"])) if "order_id" in body else (held[0] if held else None)
            if order is None or order["driver"] != phone:
                return fail("No such order of yours", num=404)
            order.update(status=int(body.get("status", 0)), app_status=int(body.get("app_status", 0)))
            return ok()
        if route == "driver/startorder":
            order = {"order_id": str(self.next_order), "order_id_mongo": secrets.token_hex(4),
                     "client_phone": body.get("clientPhone", ""), "driver": phone, "status": 2, "app_status": 2,
                     "rejected_by": []}
            self.next_order += 1
            self.orders.append(order)
            return ok(orderId=order["order_id"], navcodeOrderId=order["order_id_mongo"])
        if route == "driver/reachedrestaurant":
            if not held:
                return fail("No current order", num=404)
            held[0]["reached_restaurant"] = True
            return ok()
        if route == "driver/getorderlocation":
            if not held:
                return fail("No current order", num=404)
            location = held[0].get("clientLocation")
            return ok(clientLocation=location) if location else ok(clientLocation={}, errCode=1)
        return None


def ok(flag=0, **fields):
    return dict(errFlag=flag, errNum=0, errMsg="", **fields)


def fail(message, num=1, flag=1, **fields):
    return dict(errFlag=flag, errNum=str(num), errMsg=message, **fields)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("port", type=int)
    parser.add_argument("--seed", default=__file__.rsplit("/", 1)[0] + "/backend-seed.json")
    parser.add_argument("--token-ttl", type=float, default=300, help="seconds a session token lasts")
    parser.add_argument("--refresh-interval", type=int, default=5, help="seconds between location fixes")
    args = parser.parse_args()
    with open(args.seed) as f:
        backend = Backend(json.load(f), args.token_ttl, args.refresh_interval)

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            self.do_POST()

        def do_POST(self):
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length) or b"{}")
            except ValueError:
                body = {}
            route = self.path.split("?")[0].split("/api/", 1)[-1]
            with backend.lock:
                reply = backend.handle(route, self.headers.get("authorization", ""), body)
            data = json.dumps(reply if reply is not None else fail("No such route", num=404)).encode()
            self.send_response(200 if reply is not None else 404)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, fmt, *args):
            print("backend: " + fmt % args, flush=True)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("backend on http://127.0.0.1:%d/api/ (PubNub keys %s / %s)" % (args.port, backend.publish_key,
                                                                           backend.subscribe_key), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
