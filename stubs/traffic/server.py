#!/usr/bin/env python3
"""Stand-in for the traffic API (api.php) the app calls; the real server can't be had here.

Answers every action the app sends, computed from a data file and from what the app posts:
ml_get_junctions, ml_ahead, ml_bubble_fuel, ml_widget, ml_obs_add (POST), ml_bubble_report (POST).
Usage: python3 stubs/traffic/server.py DATA.json PORT   (PORT 0 picks a free one)
It prints the address to give the app as -Dtraffic.api=..., then serves on 127.0.0.1 until stopped.
"""
import datetime, json, math, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SEV_RANK = {"critical": 3, "warning": 2, "works": 1}
lock = threading.Lock()


def dist_km(la1, lo1, la2, lo2):
    r = math.pi / 180
    a = math.sin((la2 - la1) * r / 2) ** 2 + math.cos(la1 * r) * math.cos(la2 * r) * math.sin((lo2 - lo1) * r / 2) ** 2
    return 2 * 6371 * math.asin(min(1.0, math.sqrt(a)))


class Api:
    def __init__(self, data):
        self.roads = data.get("roads", {})
        self.incidents = list(data.get("incidents", []))
        self.stations = data.get("stations", [])
        self.observations = []

    def junctions(self, q):
        return 200, {"ok": True, "roads": self.roads}

    def road_incidents(self, aid, dkey=""):
        return [i for i in self.incidents if i.get("aid") == aid and (not dkey or i.get("dkey", "") in ("", dkey))]

    def ahead(self, q):
        aid = q.get("aid", "")
        if not aid:
            return 400, {"ok": False, "msg": "aid fehlt"}
        items = [{k: i.get(k) for k in ("id", "head", "sev", "delay", "len", "where", "dir", "kind", "p")}
                 for i in self.road_incidents(aid)]
        return 200, {"ok": True, "items": items}

    def fuel(self, q):
        try:
            lat, lon = float(q["lat"]), float(q["lon"])
        except (KeyError, ValueError):
            return 400, {"ok": False, "msg": "Position fehlt"}
        kind = q.get("type", "e5")
        near = []
        for s in self.stations:
            price = s.get("prices", {}).get(kind)
            if price is not None and dist_km(lat, lon, s["lat"], s["lng"]) <= 10:
                near.append({"name": s.get("name", ""), "brand": s.get("brand", ""), "street": s.get("street", ""),
                             "place": s.get("place", ""), "lat": s["lat"], "lng": s["lng"], "price": price})
        if not near:
            return 200, {"ok": False, "msg": "Keine Tankstelle mit Preis in der Nähe."}
        return 200, {"ok": True, "items": sorted(near, key=lambda s: s["price"])}

    def widget(self, q):
        roads = []
        for key in [k for k in q.get("f", "").split(",") if k][:8]:
            aid, _, dkey = key.partition("|")
            incs = sorted(self.road_incidents(aid, dkey), key=lambda i: (-SEV_RANK.get(i.get("sev"), 0), -(i.get("delay") or 0)))
            if not incs:
                roads.append({"key": key, "aid": aid, "sev": "ok", "head": "frei"})
                continue
            w = incs[0]
            roads.append({"key": key, "aid": aid, "sev": w.get("sev", "warning"), "head": w.get("head", "Meldung"),
                          "where": w.get("where", ""), "delay": w.get("delay") or 0, "more": len(incs) - 1})
        now = datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
        return 200, {"ok": True, "updated": now, "roads": roads}

    def obs_add(self, form):
        if not form.get("inc") or not form.get("aid"):
            return 400, {"ok": False, "msg": "inc/aid fehlt"}
        self.observations.append(form)
        return 200, {"ok": True, "n": len(self.observations)}

    def report(self, form):
        try:
            lat, lon = float(form["lat"]), float(form["lon"])
        except (KeyError, ValueError):
            return 400, {"ok": False, "msg": "Position fehlt"}
        kind = form.get("kind", "")
        if not kind:
            return 400, {"ok": False, "msg": "Art fehlt"}
        inc = {"id": "r%d" % (len(self.incidents) + 1), "aid": form.get("aid", ""), "head": kind.capitalize(),
               "sev": "warning", "kind": "jam" if kind == "stau" else kind, "delay": None, "len": None,
               "where": "gemeldet", "dir": "", "p": [lat, lon]}
        self.incidents.append(inc)
        return 200, {"ok": True, "id": inc["id"]}


def handler(api):
    gets = {"ml_get_junctions": api.junctions, "ml_ahead": api.ahead, "ml_bubble_fuel": api.fuel, "ml_widget": api.widget}
    posts = {"ml_obs_add": api.obs_add, "ml_bubble_report": api.report}

    class H(BaseHTTPRequestHandler):
        def answer(self, code, obj):
            body = json.dumps(obj, ensure_ascii=False).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def params(self):
            return {k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}

        def do_GET(self):
            q = self.params()
            fn = gets.get(q.get("action"))
            with lock:
                self.answer(*(fn(q) if fn else (400, {"ok": False, "msg": "unbekannte Aktion"})))

        def do_POST(self):
            q = self.params()
            n = int(self.headers.get("Content-Length") or 0)
            form = {k: v[0] for k, v in parse_qs(self.rfile.read(n).decode()).items()}
            fn = posts.get(q.get("action"))
            with lock:
                self.answer(*(fn(form) if fn else (400, {"ok": False, "msg": "unbekannte Aktion"})))

        def log_message(self, *args):
            pass

    return H


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    with open(sys.argv[1], encoding="utf-8") as f:
        api = Api(json.load(f))
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), handler(api))
    print("http://127.0.0.1:%d/api.php" % srv.server_address[1], flush=True)
    srv.serve_forever()
