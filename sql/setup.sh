#!/bin/sh
# 没有MariaDB时安装并启动，然后载入 endline.sql
set -e
cd "$(dirname "$0")"
if ! mariadb -e 'SELECT 1' >/dev/null 2>&1; then
	dpkg -s mariadb-server >/dev/null 2>&1 || {
		apt-get update
		DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
	}
	# 没有 debian.cnf 时启动脚本报失败，而服务已在应答
	service mariadb start || mariadb -e 'SELECT 1'
fi
mariadb < endline.sql
