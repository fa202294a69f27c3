#!/usr/bin/env bash
# Runs a command on an X display with a system tray: the desktop's own where DISPLAY is set,
# else a new Xvfb (a virtual display) with trayer (a system tray) for the command's run.
if [ -z "${DISPLAY:-}" ]; then
  n=99
  while [ -e /tmp/.X11-unix/X$n ] || [ -e /tmp/.X$n-lock ]; do n=$((n + 1)); done
  Xvfb :$n -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
  xvfb=$!
  for i in $(seq 100); do [ -e /tmp/.X11-unix/X$n ] && break; sleep 0.1; done
  export DISPLAY=:$n
  trayer --edge top --align right --widthtype request --height 24 >/dev/null 2>&1 &
  tray=$!
  trap 'kill $tray $xvfb 2>/dev/null' EXIT
  sleep 1
fi
"$@"
