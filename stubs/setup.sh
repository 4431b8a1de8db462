#!/usr/bin/env bash
# Installs what the build and the tests need from Debian, and starts the sound-device stand-in:
# the machine has no sound card, so a PulseAudio server stands in for the speaker and the
# microphone. Its default output is a null sink, its default input that sink's monitor, into which
# a 440 Hz tone plays, and ALSA's default device, which Java Sound opens, is routed to it. Safe to
# run again.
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
    rm -f /var/run/pulse/pid  # left by a server that was ended
    cat > /tmp/fenvetro-pulse.pa <<'CONF'
load-module module-native-protocol-unix auth-anonymous=1
load-module module-null-sink sink_name=speaker
load-module module-sine sink=speaker frequency=440
set-default-sink speaker
set-default-source speaker.monitor
CONF
    pulseaudio --system --daemonize=yes --exit-idle-time=-1 --disallow-exit -n -F /tmp/fenvetro-pulse.pa
    for _ in $(seq 50); do pactl -s /var/run/pulse/native info >/dev/null 2>&1 && break; sleep 0.1; done
fi

# An idle client with a short latency keeps the speaker on the short periods of a sound card; left
# alone it runs in two-second blocks, which stall a newly opened line.
if ! pactl -s /var/run/pulse/native list sink-inputs | grep -q 'application.name = "pacat"'; then
    PULSE_SERVER=/var/run/pulse/native nohup pacat --raw --latency-msec=20 -d speaker < /dev/zero >/dev/null 2>&1 &
    for _ in $(seq 50); do
        latency=$(pactl -s /var/run/pulse/native list sinks | awk '/Latency:/ { print $2; exit }')
        [ "${latency:-9999999}" -lt 200000 ] && break
        sleep 0.1
    done
fi
