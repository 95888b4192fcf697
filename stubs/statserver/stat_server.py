#!/usr/bin/env python3
"""Stand-in for the statistics server (not the real one): records what the app's StatRequest sends.

Listens on localhost:8099 (or the port given as first argument); every GET or POST to any path is
answered 200, printed and appended to stat.log (path, query and body). Point the app at it with
-Dobratia.stat.url=http://localhost:PORT/stat (that is the default for port 8099).
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def record(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        line = self.command + " " + self.path + (" " + body if body else "")
        print(line, flush=True)
        with open("stat.log", "a") as log:
            log.write(line + "\n")
        self.send_response(200)
        self.send_header("Content-Length", "2")
        self.end_headers()
        self.wfile.write(b"OK")

    do_GET = do_POST = record


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    HTTPServer(("localhost", port), Handler).serve_forever()
