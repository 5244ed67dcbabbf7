#!/usr/bin/env python3
"""Stand-in for the app's backend: its Parse server (users, sessions, config and the cloud
functions the app calls) and the reverse-geocoding service. Every answer is computed from the
request and data.json. Run: python3 stubs/backend/server.py [--port 8137] (the port in the app's
settings, src/main/res/values/strings.xml).
"""
import json
import math
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

APP_ID, MASTER_KEY = "galnodor", "galnodor-master"
DATA = json.loads((Path(__file__).parent / "data.json").read_text(encoding="utf-8"))
SESSIONS = {}  # session token -> user objectId


class ParseError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code = status, code


def km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


def public_user(user):
    fields = {k: v for k, v in user.items() if k not in ("password", "city")}
    if user.get("city"):
        fields["city"] = {"__type": "Pointer", "className": "City", "objectId": user["city"]}
    return fields


def user_by_id(object_id):
    return next((u for u in DATA["users"] if u["objectId"] == object_id), None)


def service_of(driver):
    return next((s for s in DATA["services"] if s["id"] == driver.get("idService")), {})


def city_at(lat, lng, city_id=None):
    for city in DATA["cities"]:
        if (city_id is None or city["objectId"] == city_id) and \
                km(lat, lng, city["latitude"], city["longitude"]) <= city["radiusKm"]:
            return city["objectId"]
    return None


def get_drivers_real_time(p):
    near = [d for d in DATA["drivers"] if d["online"]
            and km(p["latitude"], p["longitude"], d["latitude"], d["longitude"]) <= DATA["driverRadiusKm"]]
    answer = {
        "list": [{"objectId": d["objectId"], "idService": d["idService"],
                  "localizacao": {"__type": "GeoPoint", "latitude": d["latitude"], "longitude": d["longitude"]}}
                 for d in near],
        "services": DATA["services"],
        "hasDriversFree": any(not d.get("busy") for d in near),
    }
    if near:  # minutes for the nearest driver to arrive, at 3 min/km plus one
        answer["time"] = str(round(min(km(p["latitude"], p["longitude"], d["latitude"], d["longitude"])
                                       for d in near) * 3 + 1))
    return answer


def get_available_drivers(_):
    return [{"mapIcon": service_of(d).get("mapIcon"), "vehicleType": service_of(d).get("vehicleType"),
             "color": service_of(d).get("configIcon", {}).get("color")}
            for d in DATA["drivers"] if d["online"] and not d.get("busy")]


def get_city_payment_methods(p):
    city = next((c for c in DATA["cities"] if c["objectId"] == p["cityId"]), {})
    return city.get("paymentMethods")


def get_payment_methods(p):
    ids = p.get("ids")
    return [m for m in DATA["paymentMethods"] if (m["id"] in ids if ids is not None else m.get("default"))]


def get_promotions(p):
    return [dict(promotion, __type="Object", className="Promotion") for promotion in DATA["promotions"]
            if promotion.get("global") or promotion.get("city") == p["cityId"]]


FUNCTIONS = {
    "getDriversRealTime": get_drivers_real_time,
    "getAvailableDrivers": get_available_drivers,
    "findCity": lambda p: city_at(p["latitude"], p["longitude"], p.get("cityId")),
    "getCityPaymentMethods": get_city_payment_methods,
    "getPaymentMethods": get_payment_methods,
    "getPromotions": get_promotions,
}


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def do_PUT(self):
        self.handle_request("PUT")

    def handle_request(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}") if length else {}
        method = body.pop("_method", method)  # Parse sends GET as POST with _method
        try:
            if url.path == "/reverse":
                status, answer = 200, self.reverse(float(query["lat"]), float(query["lon"]))
            elif url.path.startswith("/parse/"):
                if self.headers.get("X-Parse-Application-Id") != APP_ID:
                    raise ParseError(403, 0, "unauthorized")
                status, answer = 200, self.parse(method, url.path[len("/parse/"):], {**query, **body})
            else:
                raise ParseError(404, 0, "not found")
        except ParseError as e:
            status, answer = e.status, {"code": e.code, "error": str(e)}
        data = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def current_user(self):
        object_id = SESSIONS.get(self.headers.get("X-Parse-Session-Token"))
        if object_id is None:
            raise ParseError(400, 209, "Invalid session token")
        return object_id

    def parse(self, method, path, params):
        if path == "login":
            user = next((u for u in DATA["users"] if u["username"] == params.get("username")
                         and u["password"] == params.get("password")), None)
            if user is None:
                raise ParseError(404, 101, "Invalid username/password.")
            token = ("r:" if self.headers.get("X-Parse-Revocable-Session") == "1" else "") + secrets.token_hex(16)
            SESSIONS[token] = user["objectId"]
            return dict(public_user(user), sessionToken=token)
        if path == "logout":
            SESSIONS.pop(self.headers.get("X-Parse-Session-Token"), None)
            return {}
        if path.startswith("classes/_User/") or path == "users/me":
            object_id = self.current_user() if path == "users/me" else path.split("/")[-1]
            if path != "users/me":
                self.current_user()
            user = user_by_id(object_id)
            if user is None:
                raise ParseError(404, 101, "Object not found.")
            return public_user(user)
        if path == "config":
            if method == "PUT":
                if self.headers.get("X-Parse-Master-Key") != MASTER_KEY:
                    raise ParseError(403, 0, "unauthorized")
                DATA["config"].update(params.get("params", {}))
                return {"result": True}
            return {"params": DATA["config"]}
        if path.startswith("functions/") and path[len("functions/"):] in FUNCTIONS:
            return {"result": FUNCTIONS[path[len("functions/"):]](params)}
        raise ParseError(404, 141, "Invalid function or path: " + path)

    def reverse(self, lat, lng):
        """The nearest place within 1 km of the point."""
        place = min(DATA["places"], key=lambda p: km(lat, lng, p["latitude"], p["longitude"]))
        if km(lat, lng, place["latitude"], place["longitude"]) > 1:
            raise ParseError(404, 0, "Unable to geocode")
        return {k: v for k, v in place.items() if k not in ("latitude", "longitude")}

    def log_message(self, fmt, *args):
        sys.stderr.write("backend: " + fmt % args + "\n")


def main():
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 8137
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("backend stand-in listening on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
