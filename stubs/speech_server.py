#!/usr/bin/python3
"""Stand-in for the speech providers' HTTP API (OpenAI and Groq), on 127.0.0.1.

It answers only what ApiClient calls, in the providers' shapes:
  GET  /v1/models                 the key check
  POST /v1/audio/transcriptions   multipart "file" (16 kHz mono WAV) -> {"text": ...}
  POST /v1/chat/completions       the app's translation request -> choices[0].message.content
Every request must carry "Authorization: Bearer <key>" with a key given by --key; any other gets
401 with an error body. Transcription is handed on to Debian's pocketsphinx (python3-pocketsphinx,
pocketsphinx-en-us: English only), translation to Debian's apertium (apertium-eng-spa and the like),
from English into the language named in the app's system message (English comes back unchanged);
a language with no installed pair answers 400. Run it with /usr/bin/python3, which sees Debian's modules:

  /usr/bin/python3 stubs/speech_server.py --port 8787 --key sk-local --key gsk_local
"""
import argparse
import email.parser
import email.policy
import io
import json
import os
import re
import subprocess
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# English names from the app's target list, and the apertium pair that translates into each.
PAIRS = {"Spanish": "eng-spa", "Catalan": "eng-cat", "Galician": "en-gl", "Esperanto": "en-eo"}


def transcribe(wav_bytes):
    from pocketsphinx import Decoder, get_model_path
    with wave.open(io.BytesIO(wav_bytes)) as wav:
        pcm = wav.readframes(wav.getnframes())
    model = get_model_path()
    config = Decoder.default_config()
    config.set_string("-hmm", os.path.join(model, "en-us"))
    config.set_string("-lm", os.path.join(model, "en-us.lm.bin"))
    config.set_string("-dict", os.path.join(model, "cmudict-en-us.dict"))
    config.set_boolean("-dither", True)
    config.set_string("-logfn", os.devnull)
    decoder = Decoder(config)
    decoder.start_utt()
    decoder.process_raw(pcm, False, True)
    decoder.end_utt()
    hyp = decoder.hyp()
    return hyp.hypstr if hyp else ""


def installed_pairs():
    out = subprocess.run(["apertium", "-l"], capture_output=True, text=True).stdout
    return {line.strip() for line in out.splitlines()}


def translate(text, language):
    if language == "English":
        return text  # speech is heard in English only, so it is already in the target language
    pair = PAIRS.get(language)
    if pair is None or pair not in installed_pairs():
        return None
    done = subprocess.run(["apertium", "-u", pair], input=text, capture_output=True, text=True, check=True)
    return done.stdout.strip()


class Handler(BaseHTTPRequestHandler):
    keys = set()

    def reply(self, status, payload):
        body = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def error(self, status, message, kind, code):
        self.reply(status, {"error": {"message": message, "type": kind, "code": code}})

    def authorized(self):
        key = self.headers.get("Authorization", "").removeprefix("Bearer ")
        if key in self.keys:
            return True
        self.error(401, "Incorrect API key provided.", "invalid_request_error", "invalid_api_key")
        return False

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def do_GET(self):
        if not self.authorized():
            return
        if self.path.endswith("/models"):
            self.reply(200, {"object": "list", "data": [{"id": "whisper-1", "object": "model"}]})
        else:
            self.error(404, "Unknown path.", "invalid_request_error", "not_found")

    def do_POST(self):
        if not self.authorized():
            return
        raw = self.body()
        if self.path.endswith("/audio/transcriptions"):
            head = f"Content-Type: {self.headers['Content-Type']}\r\n\r\n".encode()
            form = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + raw)
            files = [p for p in form.iter_parts() if p.get_param("name", header="content-disposition") == "file"]
            if not files:
                return self.error(400, "No file was sent.", "invalid_request_error", "missing_file")
            try:
                text = transcribe(files[0].get_payload(decode=True))
            except (wave.Error, EOFError) as e:
                return self.error(400, f"The audio could not be read: {e}", "invalid_request_error", "bad_audio")
            self.reply(200, {"text": text})
        elif self.path.endswith("/chat/completions"):
            messages = json.loads(raw)["messages"]
            found = re.search(r"into (\w+) \(", messages[0]["content"])
            language = found.group(1) if found else ""
            text = translate(messages[-1]["content"], language)
            if text is None:
                return self.error(400, f"No translation into {language or 'that language'} is installed here.",
                                  "invalid_request_error", "unsupported_language")
            self.reply(200, {"choices": [{"index": 0, "message": {"role": "assistant", "content": text}}]})
        else:
            self.error(404, "Unknown path.", "invalid_request_error", "not_found")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--key", action="append", required=True, help="a key to accept (repeatable)")
    args = parser.parse_args()
    Handler.keys = set(args.key)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"speech stand-in on http://127.0.0.1:{args.port}/v1", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
