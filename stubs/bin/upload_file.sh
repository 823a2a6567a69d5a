#!/usr/bin/env bash
# Stand-in for the script that uploads a file to a folder of the remote backup archive: it copies
# it into $DRAROTO_ARCHIVE/FOLDER on this machine. Usage: upload_file.sh FILE FOLDER
set -e
cp "$1" "${DRAROTO_ARCHIVE:?set DRAROTO_ARCHIVE to the archive folder}/$2/"
