#!/bin/sh
# Stand-in for the tracks' server: serves the short tones in this folder (tone1.wav, tone2.wav,
# tone3.wav, made here) on 127.0.0.1:8765, the address the playlist's files array names.
cd "$(dirname "$0")" && exec python3 -m http.server 8765 --bind 127.0.0.1
