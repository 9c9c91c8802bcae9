#!/usr/bin/env bash
# Starts (start, the default) or stops (stop) the stand-in RTMP server: Debian's nginx with
# stubs/nginx-rtmp.conf, its pid and logs under target/rtmp-server. A server that already
# listens on 127.0.0.1:1935 is left alone.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
prefix=$here/../target/rtmp-server
case "${1:-start}" in
  start)
    if (exec 3<>/dev/tcp/127.0.0.1/1935) 2>/dev/null; then
      echo "rtmp server: already listening on 127.0.0.1:1935"
      exit 0
    fi
    mkdir -p "$prefix/logs"
    nginx -p "$prefix" -e logs/error.log -c "$here/nginx-rtmp.conf"
    echo "rtmp server: started on 127.0.0.1:1935"
    ;;
  stop)
    [ -f "$prefix/nginx.pid" ] && nginx -p "$prefix" -e logs/error.log -c "$here/nginx-rtmp.conf" -s stop
    echo "rtmp server: stopped"
    ;;
esac
