#!/usr/bin/env python3
"""Stand-in for the company's API server, which can't be had here.

Serves every endpoint the app's Api names, keeps state in memory and does the real checks:
password grant with client and user checks, bearer tokens, users in several companies, push
token registration, filled timesheets, notification receipts and compliance attachments.
Errors answer the JSON body the app reads (result, message, logins_available,
display_delete_popup, refresh_required), 403 for a missing or unknown token.

Run: python3 stubs/api_server.py [port]   (default 8080; 0 takes a free port). It prints
"listening on PORT". For tests: GET /_stub/state shows what the server holds and saw,
POST /_stub/reset brings back the seed data.
"""
import base64
import copy
import email
import email.policy
import json
import re
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CLIENT_ID, CLIENT_SECRET = "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"

SEED = {
    "users": {
        "anna": {"password": "anna-pass", "forename": "Anna", "surname": "Rossi", "companies": [
            {"entity": "selleria", "company_id": 1, "company_name": "Selleria", "employee_id": 101}]},
        "marco": {"password": "marco-pass", "forename": "Marco", "surname": "Bianchi", "companies": [
            {"entity": "selleria", "company_id": 1, "company_name": "Selleria", "employee_id": 102},
            {"entity": "bfs", "company_id": 2, "company_name": "BFS", "employee_id": 201}]},
    },
    # (organization, location, sub-location) -> sub-location; archived ones were taken away
    "sub_locations": {
        (1, 10, 100): {"id": 100, "name": "Main Entrance"},
        (1, 10, 101): {"id": 101, "name": "Warehouse", "archived": True},
    },
    "favourites": {101: [100], 102: [100], 201: []},
    "timesheets": {
        1001: {"employee_id": 101, "filled": False, "locked": False},
        1002: {"employee_id": 101, "filled": False, "locked": False},
        1003: {"employee_id": 101, "filled": False, "locked": True},
        1004: {"employee_id": 101, "filled": True, "locked": False},
    },
    "notifications": {1: {"act": "compliance", "requirement_id": 7}, 2: {"act": "web_link", "url": "https://example.com"}},
    "events": {5: {"id": 5, "name": "Morning shift"}},
    "compliances": {3: {"id": 3, "requirement_id": 7, "status": "pending", "employee_id": 101}},
}


def reset():
    global state
    state = copy.deepcopy(SEED)
    state.update(tokens={}, fcm_tokens={}, receipts=[], attachments={}, user_agents=[], calls={})


reset()


def error(code, message, **extra):
    return code, dict(result="error", message=message, **extra)


def login_json(user, company):
    return {"entity": company["entity"], "company_id": company["company_id"], "company_name": company["company_name"],
            "company_logo_url": None, "forename": user["forename"], "surname": user["surname"],
            "email": "%s@%s.example" % (user["forename"].lower(), company["entity"]), "title": "Employee"}


def token(form):
    field = lambda name: form.get(name, [None])[0]
    if field("grant_type") != "password" or (field("client_id"), field("client_secret")) != (CLIENT_ID, CLIENT_SECRET):
        return error(400, "The client is not allowed to sign in.")
    user = state["users"].get(field("username"))
    if user is None or user["password"] != field("password"):
        return error(400, "The username or password is incorrect.")
    companies = user["companies"]
    if field("entity") is not None:
        companies = [c for c in companies if c["entity"] == field("entity")]
        if not companies:
            return error(400, "You have no login for that company.")
    if len(companies) > 1:
        return error(400, "Choose the company to sign in to.",
                     logins_available=[login_json(user, c) for c in companies])
    access = secrets.token_hex(16)
    state["tokens"][access] = {"user": user, "employee_id": companies[0]["employee_id"]}
    return 200, {"access_token": access, "token_type": "Bearer", "expires_in": 3600}


def me(session, query):
    if "fcm_token" in query:
        state["fcm_tokens"][query["fcm_token"][0]] = session["employee_id"]
    user = session["user"]
    return 200, {"employee_id": session["employee_id"], "forename": user["forename"], "surname": user["surname"]}


def sub_location(session, o, l, s):
    found = state["sub_locations"].get((int(o), int(l), int(s)))
    if found is None:
        return error(404, "Sub-location not found.")
    if found.get("archived"):
        return error(410, "This sub-location was removed.", refresh_required={"me": True, "employee_favourites": True})
    return 200, found


def fill_timesheet(session, timesheet_id, body):
    timesheet = state["timesheets"].get(int(timesheet_id))
    if timesheet is None or timesheet["employee_id"] != session["employee_id"]:
        return error(404, "This timesheet no longer exists.", display_delete_popup=True)
    if timesheet["filled"]:
        return error(409, "This timesheet has already been filled.", display_delete_popup=True)
    if timesheet["locked"]:
        return error(423, "The timesheet is being processed. Please try again later.")
    filled = json.loads(body)
    start, end, total = filled.get("start_time", 0), filled.get("end_time", 0), filled.get("total_time", 0)
    if end <= start or total <= 0 or total * 60 > end - start:
        return error(400, "The total time does not fit between the start and end time.")
    timesheet.update(filled=True, total_time=total)
    return 200, {}


def attachment(session, compliance_id, requirement_id, body, content_type):
    compliance = state["compliances"].get(int(compliance_id))
    if compliance is None or compliance["requirement_id"] != int(requirement_id) \
            or compliance["employee_id"] != session["employee_id"]:
        return error(404, "Compliance requirement not found.")
    message = email.message_from_bytes(b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body,
                                       policy=email.policy.HTTP)
    part = next((p for p in message.iter_parts() if p.get_param("name", header="content-disposition") == "file"), None)
    if part is None:
        return error(400, "No file was sent.")
    data = part.get_payload(decode=True)
    state["attachments"]["%s/%s" % (compliance_id, requirement_id)] = {
        "name": part.get_filename(), "bytes": base64.b64encode(data).decode()}
    return 200, {"size": len(data)}


def notifications(query):
    last_id = int(query.get("last_id", ["0"])[0]) or None
    return 200, [dict(v, notification_id=k) for k, v in sorted(state["notifications"].items(), reverse=True)
                 if last_id is None or k < last_id]


ROUTES = [
    ("GET", r"/api/me", lambda s, q, b, c: me(s, q)),
    ("GET", r"/api/employee/favourites", lambda s, q, b, c: (200, [
        sl for sl in state["sub_locations"].values() if sl["id"] in state["favourites"][s["employee_id"]]])),
    ("GET", r"/api/organizations/(\d+)/locations/(\d+)/sub-locations/(\d+)", lambda s, q, b, c, *ids: sub_location(s, *ids)),
    ("POST", r"/api/timesheets/(\d+)/fill", lambda s, q, b, c, t: fill_timesheet(s, t, b)),
    ("GET", r"/api/notifications", lambda s, q, b, c: notifications(q)),
    ("POST", r"/api/notifications/(\d+)/received", lambda s, q, b, c, n: (
        (state["receipts"].append(int(n)) or (200, {})) if int(n) in state["notifications"]
        else error(404, "Notification not found."))),
    ("GET", r"/api/events/my/(\d+)", lambda s, q, b, c, e: (
        (200, state["events"][int(e)]) if int(e) in state["events"] else error(404, "Event not found."))),
    ("GET", r"/api/compliances", lambda s, q, b, c: (200, [
        v for v in state["compliances"].values() if v["employee_id"] == s["employee_id"]])),
    ("POST", r"/api/compliances/(\d+)/requirements/(\d+)/attachments", lambda s, q, b, c, ci, ri: attachment(s, ci, ri, b, c)),
]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def handle_request(self, method):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        query = parse_qs(url.query)
        if url.path == "/_stub/state":
            return self.answer(200, {k: v for k, v in state.items() if k in (
                "fcm_tokens", "receipts", "attachments", "user_agents", "calls", "timesheets")})
        if url.path == "/_stub/reset":
            reset()
            return self.answer(200, {})
        state["user_agents"].append(self.headers.get("User-Agent"))
        state["calls"][url.path] = state["calls"].get(url.path, 0) + 1
        if (method, url.path) == ("POST", "/oauth/token"):
            return self.answer(*token(parse_qs(body.decode())))
        for route_method, pattern, handler in ROUTES:
            match = re.fullmatch(pattern, url.path)
            if match and route_method == method:
                auth = self.headers.get("Authorization", "")
                session = state["tokens"].get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
                if session is None:
                    return self.answer(*error(403, "Please sign in again."))
                return self.answer(*handler(session, query, body, self.headers.get("Content-Type", ""), *match.groups()))
        self.answer(*error(404, "Not found."))

    def answer(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("listening on %d" % server.server_port, flush=True)
    server.serve_forever()
