#!/usr/bin/env python3
"""Stand-in for the app's reading-plan server, for running and testing BackgroundAudioService here.

It answers only the calls that the service makes (audio_info, sentences, tts, complete_day) and
serves the audio files whose URLs it hands out. Plan days come from plans.json beside it; speech is
rendered by espeak-ng (German voice) into WAV files. Every request needs the session cookie given
by --session, else it gets 401. It listens on 127.0.0.1 only; its first output line names the port.

    python3 stubs/read_server.py --port 0 --session sid=secret
"""
import argparse
import hashlib
import json
import os
import re
import shutil
import signal
import subprocess
import sys
import tempfile
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

PLANS = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "plans.json"), encoding="utf-8"))
AUDIO_DIR = tempfile.mkdtemp(prefix="read_server_audio_")
DAY = r"/api/t/read/plans/([^/]+)/day/(\d+)/"


def render(text, speed):
    """Speaks text into a WAV file with espeak-ng; returns the file's URL path."""
    name = hashlib.sha1(f"{speed}|{text}".encode("utf-8")).hexdigest() + ".wav"
    path = os.path.join(AUDIO_DIR, name)
    if not os.path.exists(path):
        subprocess.run(["espeak-ng", "-v", "de", "-s", str(int(175 * speed)), "-w", path, text], check=True)
    return "/audio/" + name


class Handler(BaseHTTPRequestHandler):
    session = None

    def reply(self, code, body=None, content_type="application/json"):
        data = json.dumps(body).encode("utf-8") if content_type == "application/json" else body or b""
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        name, value = self.session
        cookie = SimpleCookie(self.headers.get("Cookie", ""))
        if name in cookie and cookie[name].value == value:
            return True
        self.reply(401, {"error": "session not valid"})
        return False

    def day(self, match):
        plan = PLANS.get(unquote(match.group(1)))
        return plan and plan["days"].get(match.group(2))

    def do_GET(self):
        if not self.authorized():
            return
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path.startswith("/audio/"):
            path = os.path.join(AUDIO_DIR, os.path.basename(url.path))
            if not os.path.isfile(path):
                return self.reply(404, {"error": "no such file"})
            with open(path, "rb") as f:
                return self.reply(200, f.read(), "audio/wav")
        match = re.fullmatch(DAY + "(audio_info|sentences)", url.path)
        day = match and self.day(match)
        if not day:
            return self.reply(404, {"error": "no such plan or day"})
        if match.group(3) == "sentences":
            sentences = re.split(r"(?<=[.!?])\s+", day["text"].strip())
            return self.reply(200, {"items": [{"text": s} for s in sentences if s]})
        if not day.get("full_audio", True):
            return self.reply(200, {"ready": False, "status": "not_available"})
        speed = float(query.get("speed", ["1.0"])[0])
        self.reply(200, {"ready": True, "status": "ready", "audio_url": render(day["text"], speed)})

    def do_POST(self):
        if not self.authorized():
            return
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path == "/api/t/read/tts":
            text = str(body.get("text", "")).strip()
            if not text:
                return self.reply(400, {"success": False, "error": "no text"})
            return self.reply(200, {"success": True, "audio_url": render(text, float(body.get("speed", 1.0)))})
        match = re.fullmatch(r"/api/t/read/plans/([^/]+)/complete_day", self.path)
        plan_id = match and unquote(match.group(1))
        day = str(body.get("day"))
        if plan_id not in PLANS or day not in PLANS[plan_id]["days"]:
            return self.reply(404, {"error": "no such plan or day"})
        print(f"complete_day plan={plan_id} day={day}", flush=True)
        self.reply(200, {"success": True, "completed": True})

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--session", required=True, help="the session cookie it accepts, NAME=VALUE")
    args = parser.parse_args()
    Handler.session = tuple(args.session.split("=", 1))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on 127.0.0.1 port {server.server_port}", flush=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit())
    try:
        server.serve_forever()
    finally:
        shutil.rmtree(AUDIO_DIR, ignore_errors=True)


if __name__ == "__main__":
    main()
