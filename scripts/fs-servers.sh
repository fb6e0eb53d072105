#!/usr/bin/env bash
# Installs where missing and starts, if not already running, the Debian servers that the fs tests
# (013_fs) use, all on loopback:
#   vsftpd  127.0.0.1:2121 (passive 30000-30100), user ftpuser / ftppass, home /home/ftpuser
#   Samba   127.0.0.1:445, share [data] = $ADF_FS_DIR/samba/share, user smbuser / smbpass,
#           mounted through FUSE (smbnetfs) at $ADF_FS_DIR/smb, so that the share folder storage
#           reaches it as a local path: $ADF_FS_DIR/smb/127.0.0.1/data
# Run as root. Safe to run again. `bash scripts/fs-servers.sh stop` stops what it started.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
DIR="${ADF_FS_DIR:-/tmp/adf-fs-servers}"

listening() { ss -ltn "sport = :$1" | grep -q LISTEN; }

if [ "${1:-}" = stop ]; then
    fusermount3 -u "$DIR/smb" 2>/dev/null || umount "$DIR/smb" 2>/dev/null || true
    for p in "$DIR/samba/run/smbd.pid" "$DIR/vsftpd.pid"; do
        [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null || true
        rm -f "$p"
    done
    exit 0
fi

need=()
command -v vsftpd >/dev/null || need+=(vsftpd)
command -v smbd >/dev/null || need+=(samba)
command -v smbnetfs >/dev/null || need+=(smbnetfs)
command -v fusermount3 >/dev/null || need+=(fuse3)
command -v ss >/dev/null || need+=(iproute2)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${need[@]}" >/dev/null
fi

# a mount left by a FUSE process that has gone answers "Transport endpoint is not connected": drop it
stat "$DIR/smb" >/dev/null 2>&1 || fusermount3 -uz "$DIR/smb" 2>/dev/null || umount -l "$DIR/smb" 2>/dev/null || true
mkdir -p "$DIR"/samba/{private,run,lock,state,cache,share} "$DIR/smb" /var/run/vsftpd/empty
sed "s#@DIR@#$DIR#g" "$HERE/fs-servers/vsftpd.conf" > "$DIR/vsftpd.conf"
sed "s#@DIR@#$DIR#g" "$HERE/fs-servers/smb.conf" > "$DIR/smb.conf"

# users
id ftpuser >/dev/null 2>&1 || useradd -m -s /bin/bash ftpuser
echo 'ftpuser:ftppass' | chpasswd
id smbuser >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbuser
chown smbuser "$DIR/samba/share"
(echo smbpass; echo smbpass) | smbpasswd -c "$DIR/smb.conf" -a -s smbuser >/dev/null

# vsftpd
if ! listening 2121; then
    /usr/sbin/vsftpd "$DIR/vsftpd.conf"
    for _ in $(seq 50); do listening 2121 && break; sleep 0.1; done
    pgrep -n -x vsftpd > "$DIR/vsftpd.pid"
fi

# Samba
if ! listening 445; then
    rm -f "$DIR/samba/run/smbd.pid"
    smbd -D -s "$DIR/smb.conf"
    for _ in $(seq 100); do listening 445 && break; sleep 0.1; done
fi

# the share, mounted as a local folder; smbnetfs reads its settings and libsmbclient's from ~/.smb
if ! mountpoint -q "$DIR/smb"; then
    mkdir -p "$DIR/smbnetfs/.smb"
    cat > "$DIR/smbnetfs/.smb/smb.conf" <<EOF
[global]
  client min protocol = NT1
  smb ports = 445
EOF
    cat > "$DIR/smbnetfs/.smb/smbnetfs.conf" <<EOF
smb_query_browsers "false"
auth "127.0.0.1" "smbuser" "smbpass"
EOF
    chmod 600 "$DIR/smbnetfs/.smb/smbnetfs.conf"
    HOME="$DIR/smbnetfs" smbnetfs "$DIR/smb" -o allow_other
fi
for s in 2121 445; do listening $s || { echo "fs-servers: nothing listens on $s" >&2; exit 1; }; done
ls "$DIR/smb/127.0.0.1/data" >/dev/null
echo "fs-servers: vsftpd on 127.0.0.1:2121, Samba on 127.0.0.1:445 mounted at $DIR/smb/127.0.0.1/data"
