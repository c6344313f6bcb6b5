/*
 * Reads the listening port from config.properties, then accepts TCP connections forever, starting
 * a new receiveThread for each accepted socket.
 */
package gprs;

import java.io.IOException;
import java.net.ServerSocket;

import util.PropertiesUtils;

public class Server {

	/**
	 * 监听config.properties中的端口，每个设备连接开一个接收线程
	 */
	public static void main(String[] args) throws IOException {
		// A missing port key yields null here, which parseInt rejects with NumberFormatException.
		int port = Integer.parseInt(PropertiesUtils.getValue("port",
				"config.properties"));
		ServerSocket server = new ServerSocket(port);
		System.out.println(new StringBuilder("listening on ").append(port)
				.toString());
		while (true) {
			// accept blocks until a client connects; the loop has no exit, so main ends only by
			// exception.
			new receiveThread(server.accept()).start();
		}
	}
}
