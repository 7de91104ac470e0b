#!/usr/bin/env bash
# Stand-in of 笔迹's update server: serves the folder update-server/ beside this file
# (apk/update.json and the APK it names) over HTTP on 127.0.0.1, port $1 (default 8765),
# with Python's http.server. Point the app at it with -Dbiji.update.base=http://127.0.0.1:PORT/
exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1 --directory "$(dirname "$0")/update-server"
