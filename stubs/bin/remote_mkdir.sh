#!/usr/bin/env bash
# Stand-in for the script that creates a folder on the remote backup archive: it creates
# $DRAROTO_ARCHIVE/FOLDER on this machine. Usage: remote_mkdir.sh FOLDER
set -e
mkdir "${DRAROTO_ARCHIVE:?set DRAROTO_ARCHIVE to the archive folder}/$1"
