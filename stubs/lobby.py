#!/usr/bin/env python3
"""Stand-in for the second game's lobby server (suite.jad: PCS-Game-Lobby-URI).

Follows jq.ActionThread: GET /?cmd=&param=&score=&name=&opponent= is answered in plain text,
a line each: "mode 0", "status <text>", "top <score> <name>" for the best five, and, after a
submitted score (cmd 14), "rank <rank> <score> <name>". Scores are kept in memory only.
Run: python3 stubs/lobby.py [port]   (loopback, port 8765 unless given)
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

scores = []  # (score, name), best first


class Lobby(BaseHTTPRequestHandler):
    def do_GET(self):
        query = parse_qs(urlparse(self.path).query)
        cmd = query.get('cmd', [''])[0]
        lines = ['mode 0']
        if cmd == '14':
            entry = (int(query.get('score', ['0'])[0]), query.get('name', [''])[0])
            scores.append(entry)
            scores.sort(key=lambda e: -e[0])
        lines.append('status %d scores kept' % len(scores))
        lines += ['top %d %s' % e for e in scores[:5]]
        if cmd == '14':
            lines.append('rank %d %d %s' % (scores.index(entry) + 1, entry[0], entry[1]))
        body = ('\n'.join(lines) + '\n').encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Lobby).serve_forever()
