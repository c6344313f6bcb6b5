-- 收尾机数据库：以MariaDB的root载入，重复载入无害
CREATE DATABASE IF NOT EXISTS endline DEFAULT CHARACTER SET utf8mb4;

-- config.properties里的用户，经TCP从本机登录
CREATE USER IF NOT EXISTS 'endline'@'localhost' IDENTIFIED BY 'endline';
CREATE USER IF NOT EXISTS 'endline'@'127.0.0.1' IDENTIFIED BY 'endline';
GRANT ALL PRIVILEGES ON endline.* TO 'endline'@'localhost';
GRANT ALL PRIVILEGES ON endline.* TO 'endline'@'127.0.0.1';

USE endline;

-- 双帧数据模板，每个新站复制为 endline_<站码>
CREATE TABLE IF NOT EXISTS endline_test (
	track VARCHAR(16),
	phone VARCHAR(13),
	battery VARCHAR(16),
	radio_station VARCHAR(16),
	sensor1 VARCHAR(16),
	sensor2 VARCHAR(16),
	sensor3 VARCHAR(16),
	sensor4 VARCHAR(16),
	FLAG INT,
	time DATETIME(3)
);

-- 故障数据，track 存完整的16位码
CREATE TABLE IF NOT EXISTS endline_breakdown LIKE endline_test;

-- 单帧数据
CREATE TABLE IF NOT EXISTS endline_HEBJHEBDYQZ0 (
	track VARCHAR(16),
	battery VARCHAR(16),
	radio_station VARCHAR(16),
	sensor1 VARCHAR(16),
	sensor2 VARCHAR(16),
	sensor3 VARCHAR(16),
	sensor4 VARCHAR(16),
	time DATETIME(3)
);
