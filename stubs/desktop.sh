#!/bin/sh
# Stand-in for the user's desktop and web browser: runs CMD on a virtual X display (Xvfb) with a
# D-Bus session, where java.awt.Desktop.getDesktop().browse(uri) works and opens the URI in a
# "browser" that only fetches it with curl, following redirects (so the OAuth provider stand-in's
# redirect reaches the plug-in's callback server on localhost). A real browser and a user who
# clicks "Allow" cannot be had here.
#
# Usage: stubs/desktop.sh CMD [ARG...]     (exit status is CMD's)
# Debian packages: xvfb libgtk-3-0 gvfs gvfs-backends dbus-x11 curl
set -eu

if [ "$#" -eq 0 ]; then
    echo "usage: $0 CMD [ARG...]" >&2
    exit 2
fi
for tool in dbus-run-session xvfb-run xauth curl; do
    if ! command -v "$tool" >/dev/null 2>&1; then
        echo "$0: $tool not found; install the Debian packages xvfb libgtk-3-0 gvfs gvfs-backends dbus-x11 curl" >&2
        exit 127
    fi
done

desk=$(mktemp -d "${TMPDIR:-/tmp}/alnodex-desktop.XXXXXXXX")
mkdir -p "$desk/config" "$desk/data/applications"
cat > "$desk/config/mimeapps.list" <<'EOT'
[Default Applications]
x-scheme-handler/http=browser.desktop
x-scheme-handler/https=browser.desktop
EOT
cat > "$desk/data/applications/browser.desktop" <<'EOT'
[Desktop Entry]
Type=Application
Version=1.0
Name=Stand-in browser
Exec=curl -sL -o /dev/null %u
Terminal=false
NoDisplay=true
MimeType=x-scheme-handler/http;x-scheme-handler/https;
EOT
export XDG_CONFIG_HOME="$desk/config"
export XDG_DATA_HOME="$desk/data"

# Remove the folder once the command below (which takes over this process id) has ended. The
# watcher holds none of the caller's streams, so nobody waits on it.
pid=$$
( while kill -0 "$pid" 2>/dev/null; do sleep 1; done; rm -rf "$desk" ) </dev/null >/dev/null 2>&1 &

exec dbus-run-session -- xvfb-run -a "$@"
