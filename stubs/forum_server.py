#!/usr/bin/env python3
"""Stand-in for the forum server, which can't be had here: a small working replacement.

    python3 stubs/forum_server.py PORT [questions.json] [user]

It keeps the questions in memory (optionally loaded at start from a JSON list) and answers
POST /forum/CODE[?id=N], the request's parameters being the body, as the app sends them:
  104  the list: the body is the JSON filter (sort new|popular|favorites|activity, date,
       pageSize, PageUrl, ressourceObjectId, parcours, matiere, module, searchTerms, category)
  105  question N, counting a view
  106  a new question: the body is its JSON (Title, Body, ressourceObjectId, PageUrl)
  133  the trainer list: the body is sort=new|unhandled&start=DATE
  135  marks question N handled, 136 unhandled
Lists answer {"Content": [...]}, one question answers itself, and an unknown id or a bad
request answers {"ERROR": "..."}. "activity" lists the questions of user (default "moi"), who
also owns the new questions. Dates are ISO texts in UTC with milliseconds.
"""
import json
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

QUESTIONS = []
USER = "moi"
LOCK = threading.Lock()


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def newest_first(questions):
    return sorted(questions, key=lambda q: q["UpdateDate"], reverse=True)


def find(qid):
    for q in QUESTIONS:
        if str(q["Id"]) == qid:
            return q
    raise KeyError("unknown question " + qid)


def listing(f):
    def keep(q):
        text = (q.get("Title", "") + " " + q.get("Body", "")).lower()
        return ((not f.get("date") or q["UpdateDate"] < f["date"])
                and (not f.get("PageUrl") or q.get("PageUrl", "").endswith(f["PageUrl"]))
                and (not f.get("ressourceObjectId") or str(q.get("ressourceObjectId", "")) == f["ressourceObjectId"])
                and all(not f.get(k) or q.get(k) == f[k] for k in ("parcours", "matiere", "module"))
                and (not f.get("searchTerms") or f["searchTerms"].lower() in text)
                and (str(f.get("category") or "0") == "0" or str(q["category"]["id"]) == str(f["category"]))
                and (f.get("sort") != "favorites" or q.get("IsFavorited"))
                and (f.get("sort") != "activity" or q["OwnerUser"]["pseudo"] == USER))

    found = newest_first(q for q in QUESTIONS if keep(q))
    if f.get("sort") == "popular":
        found.sort(key=lambda q: q["Score"], reverse=True)
    return {"Content": found[:int(f.get("pageSize") or 20)]}


def trainer_listing(query):
    sort = query.get("sort", ["new"])[0]
    start = query.get("start", [""])[0]
    found = [q for q in newest_first(QUESTIONS)
             if (sort != "unhandled" or not q.get("mIsHandled")) and (not start or q["UpdateDate"] < start)]
    return {"Content": found[:20]}


def new_question(body):
    if not (body.get("Title") or "").strip():
        raise ValueError("a question needs a title")
    date = now()
    question = {"Id": max([q["Id"] for q in QUESTIONS], default=0) + 1, "Title": body["Title"],
                "Body": body.get("Body") or "", "Tags": "", "CreationDate": date, "UpdateDate": date,
                "Score": 0, "ViewCount": 0, "AnswersCount": 0, "IsCertified": False, "IsFavorited": False,
                "AcceptedAnswerId": None, "mIsHandled": False, "category": {"id": 0, "code": "Question"},
                "OwnerUser": {"pseudo": USER, "isInterne": False},
                "ressourceObjectId": body.get("ressourceObjectId") or "", "PageUrl": body.get("PageUrl") or ""}
    QUESTIONS.append(question)
    return question


def answer(code, qid, body):
    if code == "104":
        return listing(json.loads(body))
    if code == "133":
        return trainer_listing(parse_qs(body))
    if code == "106":
        return new_question(json.loads(body))
    question = find(qid)
    if code == "105":
        question["ViewCount"] += 1
    elif code in ("135", "136"):
        question["mIsHandled"] = code == "135"
    else:
        raise ValueError("unknown request " + code)
    return question


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        try:
            with LOCK:
                result, status = answer(url.path.rsplit("/", 1)[-1], parse_qs(url.query).get("id", [""])[0], body), 200
        except (KeyError, ValueError, TypeError, AttributeError) as e:
            result, status = {"ERROR": str(e).strip("'")}, 404 if isinstance(e, KeyError) else 400
        data = json.dumps(result).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


def main():
    global USER
    if len(sys.argv) > 2:
        with open(sys.argv[2], encoding="utf-8") as f:
            QUESTIONS.extend(json.load(f))
    if len(sys.argv) > 3:
        USER = sys.argv[3]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("forum stub listening on 127.0.0.1:%s" % sys.argv[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
