"""Stand-in for Aruba's e-invoicing web service, for tests and the example: not the real service.

Serves the four calls that ArubaSdi makes (sign-in, upload, invoice state, notifications) for one
account, keeping everything in memory. An uploaded invoice is handed on at once: well-formed XML
is delivered ("Consegnata", with a delivery receipt RC), XML that does not parse is rejected
("Scartata", with a rejection notice NS).

    python3 stubs/aruba_ws.py PORT USERNAME PASSWORD
"""
import base64, json, secrets, sys, threading
import xml.etree.ElementTree as ET
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

USERNAME, PASSWORD = sys.argv[2], sys.argv[3]
tokens = set()
invoices = {}  # nome file -> {"status": ..., "notifications": [...]}
lock = threading.Lock()


def notification(n, filename, doc_type, status):
    base = filename.rsplit(".", 1)[0]
    root = "RicevutaConsegna" if doc_type == "RC" else "NotificaScarto"
    xml = f"<{root}><IdentificativoSdI>{n}</IdentificativoSdI><NomeFile>{filename}</NomeFile></{root}>"
    return {"notificationDate": datetime.now().isoformat(timespec="seconds"), "invoiceId": n,
            "filename": f"{base}_{doc_type}_001.xml", "file": base64.b64encode(xml.encode()).decode(),
            "docType": doc_type, "number": "001", "result": status}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json"):
        data = (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.headers.get("Authorization", "").removeprefix("Bearer ") in tokens:
            return True
        self.send(401, {"error": "invalid_token", "error_description": "Access token non valido"})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        path = urlsplit(self.path).path
        if path == "/auth/signin":
            form = {k: v[0] for k, v in parse_qs(body).items()}
            if form.get("grant_type") != "password" or (form.get("username"), form.get("password")) != (USERNAME, PASSWORD):
                return self.send(400, {"error": "invalid_grant", "error_description": "Username o password errati"})
            token = secrets.token_hex(16)
            tokens.add(token)
            return self.send(200, {"access_token": token, "token_type": "bearer"})
        if path != "/services/invoice/upload":
            return self.send(404, "<html><body><h1>404 Not Found</h1></body></html>", "text/html")
        if not self.authorized():
            return
        data = base64.b64decode(json.loads(body).get("dataFile") or "")
        if not data:
            return self.send(200, {"errorCode": "0001", "errorDescription": "dataFile vuoto"})
        try:
            ET.fromstring(data)
            doc_type, status = "RC", "Consegnata"
        except ET.ParseError:
            doc_type, status = "NS", "Scartata"
        with lock:
            n = len(invoices) + 1
            filename = f"IT00000000000_{secrets.token_hex(3).upper()}.xml"
            invoices[filename] = {"status": status, "notifications": [notification(n, filename, doc_type, status)]}
        self.send(200, {"errorCode": "0000", "errorDescription": "", "uploadFileName": filename})

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/services/invoice/out/getByFilename":
            invoice = invoices.get(query.get("filename"))
            if not invoice:
                self.send(404, "<html><head><title>Errore</title></head><body><h1>404 Not Found</h1>"
                               "<p>Fattura non trovata</p></body></html>", "text/html")
            elif self.authorized():
                self.send(200, {"invoices": [{"filename": query["filename"], "status": invoice["status"]}]})
        elif url.path == "/services/notification/out/getByInvoiceFilename":
            if self.authorized():
                invoice = invoices.get(query.get("invoiceFilename"), {})
                self.send(200, {"notifications": invoice.get("notifications", [])})
        else:
            self.send(404, "<html><body><h1>404 Not Found</h1></body></html>", "text/html")


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()
