#!/usr/bin/env python3
"""Stand-in for the outside HTTP servers the service calls, for this machine only.

- POST /workinfo, /trackinfo, /phoneinfo: the Guangxi platform. Checks the fields of the JSON body,
  appends each accepted body as one line to <out>/<endpoint>.jsonl and answers a Result with
  code "1"; a body that lacks a field goes to <out>/<endpoint>.refused.jsonl and gets code "0" and
  a message naming the field.
- GET /reverse_geocoding/v3/?location=<lat>,<lon>: Baidu's reverse geocoding. Answers the nearest
  place of a small table of towns around Liuzhou, in Baidu's reply shape; status 1 when the
  location can't be read.
- POST /vehicle (form field TerminalNos): the vehicle service. Answers a JSON list of {vehicleNo}
  from the table file stubs/vehicles.txt (did, vehicle number on each line).

Usage: http_stub.py <port> <out folder>
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
OUT = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "..", ".services", "http")

REQUIRED = {
    "workinfo": ["deviceId", "workType", "workDate", "beginTime", "endTime", "areaSurvey", "area",
                 "latitude", "longitude", "loc1", "loc2", "loc3", "loc4", "loc5"],
    "trackinfo": ["deviceId", "trackInfos"],
    "phoneinfo": ["deviceId", "latitude", "longitude", "url", "workTime"],
}
TRACK_REQUIRED = ["trackTime", "longitude", "latitude"]

# lat, lon, province, city, district, town, description (the districts as the geocoder still names them)
TOWNS = [
    (24.33, 109.41, "广西壮族自治区", "柳州市", "城中区", "城中街道", "柳州市人民政府附近"),
    (24.42, 109.60, "广西壮族自治区", "柳州市", "鹿寨县", "雒容镇", "雒容镇人民政府附近"),
    (24.14, 109.33, "广西壮族自治区", "柳州市", "柳江县", "穿山镇", "穿山镇人民政府附近"),
    (24.26, 109.33, "广西壮族自治区", "柳州市", "柳江县", "拉堡镇", "拉堡镇人民政府附近"),
    (24.45, 109.38, "广西壮族自治区", "柳州市", "柳北区", "沙塘镇", "沙塘镇人民政府附近"),
    (24.65, 109.24, "广西壮族自治区", "柳州市", "柳城县", "大埔镇", "大埔镇人民政府附近"),
    (25.03, 109.30, "广西壮族自治区", "柳州市", "融水苗族自治县", "和睦镇", "伏虎华侨农场附近"),
    (25.07, 109.23, "广西壮族自治区", "柳州市", "融水苗族自治县", "融水镇", ""),
]


def missing_field(endpoint, body):
    for field in REQUIRED[endpoint]:
        if body.get(field) in (None, "", []):
            return field
    if endpoint == "trackinfo":
        for point in body["trackInfos"]:
            for field in TRACK_REQUIRED:
                if point.get(field) in (None, ""):
                    return "trackInfos." + field
    return None


def geocode(location):
    try:
        lat, lon = (float(v) for v in location.split(","))
    except ValueError:
        return {"status": 1, "message": "location is not lat,lng"}
    if not (-90 <= lat <= 90 and -180 <= lon <= 180):
        return {"status": 1, "message": "location out of range"}
    town = min(TOWNS, key=lambda t: (t[0] - lat) ** 2 + (t[1] - lon) ** 2)
    return {"status": 0, "result": {
        "addressComponent": dict(zip(["province", "city", "district", "town"], town[2:6])),
        "sematic_description": town[6]}}


def vehicles(did):
    with open(os.path.join(HERE, "vehicles.txt"), encoding="utf-8") as f:
        rows = [line.split() for line in f if line.strip() and not line.startswith("#")]
    return [{"vehicleNo": row[1]} for row in rows if row[0] == did]


class Handler(BaseHTTPRequestHandler):
    def answer(self, reply):
        data = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.rstrip("/") != "/reverse_geocoding/v3":
            return self.send_error(404)
        self.answer(geocode(parse_qs(url.query).get("location", [""])[0]))

    def do_POST(self):
        endpoint = urlparse(self.path).path.strip("/")
        text = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        if endpoint == "vehicle":
            return self.answer(vehicles(parse_qs(text).get("TerminalNos", [""])[0]))
        if endpoint not in REQUIRED:
            return self.send_error(404)
        try:
            body = json.loads(text)
        except ValueError:
            return self.answer({"code": "0", "msg": "报文不是JSON"})
        field = missing_field(endpoint, body)
        with open(os.path.join(OUT, endpoint + (".refused" if field else "") + ".jsonl"), "a", encoding="utf-8") as f:
            f.write(json.dumps(body, ensure_ascii=False) + "\n")
        self.answer({"code": "0", "msg": "缺少字段:" + field} if field else {"code": "1", "msg": "成功"})


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
