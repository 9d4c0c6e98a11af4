#!/bin/sh
# Stand-in for a front-end computer (FEC): this machine, reached over SSH. Starts Debian's openssh-server on 127.0.0.1
# port 22 with sshd_config beside this file, puts the host keys of localhost and of this machine's host name into
# ~/.ssh/known_hosts, authorises the user's own key (made if missing) and gives root the password
# $FESA_FEC_ROOT_PASSWORD (default: fesa). Safe to run twice.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -x /usr/sbin/sshd ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server
fi
ssh-keygen -A
mkdir -p /run/sshd "$HOME/.ssh"
chmod 700 "$HOME/.ssh"
[ -f "$HOME/.ssh/id_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -f "$HOME/.ssh/id_ed25519"
grep -qxF "$(cat "$HOME/.ssh/id_ed25519.pub")" "$HOME/.ssh/authorized_keys" 2>/dev/null \
	|| cat "$HOME/.ssh/id_ed25519.pub" >> "$HOME/.ssh/authorized_keys"
echo "root:${FESA_FEC_ROOT_PASSWORD:-fesa}" | chpasswd
if ! { [ -f /run/sshd-fesa-fec.pid ] && kill -0 "$(cat /run/sshd-fesa-fec.pid)" 2>/dev/null; }; then
	/usr/sbin/sshd -f "$here/sshd_config"
fi
for host in localhost "$(hostname)"; do
	ssh-keygen -q -R "$host" >/dev/null 2>&1 || true
	ssh-keyscan -T 5 "$host" 2>/dev/null >> "$HOME/.ssh/known_hosts"
done
