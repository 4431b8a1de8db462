#!/usr/bin/env bash
# Installs what the build and the tests need from Debian, and starts the sound-device stand-in:
# the machine has no sound card, so a PulseAudio server stands in for the speaker and the
# microphone. Its default output is a null sink and its default input a sine source, and ALSA's
# default device, which Java Sound opens, is routed to it. Safe to run again.
set -euo pipefail

packages="libjspeex-java libvorbisenc2 pulseaudio libasound2-plugins"
missing=$(for p in $packages; do dpkg-query -W -f='${Status}\n' "$p" 2>/dev/null | grep -q '^install ok installed' || echo "$p"; done)
if [ -n "$missing" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

cat > /etc/asound.conf <<'CONF'
pcm.!default { type pulse }
ctl.!default { type pulse }
CONF

if ! pactl -s /var/run/pulse/native info >/dev/null 2>&1; then
    cat > /tmp/fenvetro-pulse.pa <<'CONF'
load-module module-native-protocol-unix auth-anonymous=1
load-module module-null-sink sink_name=speaker
load-module module-sine-source source_name=microphone frequency=440
set-default-sink speaker
set-default-source microphone
CONF
    pulseaudio --system --daemonize=yes --exit-idle-time=-1 --disallow-exit -n -F /tmp/fenvetro-pulse.pa
    for _ in $(seq 50); do pactl -s /var/run/pulse/native info >/dev/null 2>&1 && break; sleep 0.1; done
fi
