/*
 * Serves one socket connection on its own thread: readFrame splits the byte stream into frames,
 * run keeps those that fit the frame-number rules, and if every checked frame was valid the list
 * goes to IBiz.insert and an acknowledgement is written back. The socket is closed in every case.
 */
package gprs;

import biz.Biz;
import biz.IBiz;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

public class receiveThread extends Thread {

	Socket client;
	OutputStream os;

	public receiveThread(Socket socket) {
		client = socket;
	}

	IBiz biz = new Biz();
	int frameId = 0;
	int frameCount = 0;

	@Override
	public void run() {
		try {
			InputStream is = client.getInputStream();
			os = client.getOutputStream();
			byte[] buffer = new byte[1024];
			System.out.println("start reading...");
			// 文本文件有多行，每行代表一帧，知道文件结尾#分割
			ArrayList<String> list = new ArrayList<String>();
			String text;
			while ((text = readFrame(is, buffer)) != null) {
				System.out.println(text);

				// Frame number sits at index 2 and frame count at index 5, each one digit.
				frameId = Integer.parseInt(text.substring(2, 3));
				frameCount = Integer.parseInt(text.substring(5, 6));
				if (text.length() == 41 && !text.endsWith("#") && (frameCount == 1)) {
					list.add(text);// 允许第一帧，进入容器
					break;// 单帧数据，结束读取
				}
				if (text.length() == 38 && !text.endsWith("#") && (frameCount == 2)) {
					list.add(text);// 允许第二帧，进入容器
				}
				// The last frame carries # and a number equal to the count; # is removed before
				// storing.
				if (text.endsWith("#") && (frameId == frameCount)) {// 收尾验证
					text = text.substring(0, text.length() - 1);// 去掉#号
					list.add(text);
					break;
				}
				// Only the frame whose number matches the next list position is kept.
				if ((list.size() + 1) == frameId) {// 排除非指定帧号不进容器
					checkText(text);// 长度统计对后的行数据用,
					list.add(text);
				}

			}
			System.out.println(new Date(System.currentTimeMillis()));
			if (flag) {
				System.out.println("insert");
				insert(list);
			} else {
				System.out.println("error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				client.close();// 关闭连接，输入输出流随之关闭
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	StringBuilder pending = new StringBuilder();

	// 读出一帧：一次读到的可能是半帧或几帧，连接结束时剩下的算一帧
	private String readFrame(InputStream is, byte[] buffer) throws IOException {
		int len = -1;
		int end;
		// Reads until frameEnd finds a boundary or the stream ends; leftover bytes stay in pending
		// for the next call.
		while ((end = frameEnd()) < 0 && (len = is.read(buffer)) != -1) {
			pending.append(new String(buffer, 0, len));
		}
		if (end < 0) {
			end = pending.length();
		}
		if (end == 0) {
			return null;
		}
		String text = pending.substring(0, end);
		pending.delete(0, end);
		return text;
	}

	// 帧到下一个$之前或#为止，单帧没有#，够41个字符为止
	private int frameEnd() {
		// For "$a#b$c", $ is found at 4 and # at 2, so the frame ends at 3 with "$a#".
		int end = pending.indexOf("$", 1);
		int hash = pending.indexOf("#");
		if (hash >= 0 && (end < 0 || hash < end)) {
			end = hash + 1;
		}
		if (end < 0 && pending.length() >= 41 && pending.charAt(5) == '1') {
			end = pending.length();
		}
		return end;
	}

	/**
	 * Cleared by any checked frame not 38 characters long and never reset, which stops the insert.
	 */
	boolean flag = true;

	private void checkText(String text) {
		System.out.println(new StringBuilder("length:")
				.append(text.length()).toString());
		if (text.length() != 38) {
			flag=false;
			System.out.println("data error");
		}
	}

	private void insert(ArrayList<String> list) throws IOException {
		if (biz.insert(list)) {
			os.write("JINTOUXIANOK".getBytes());
			os.flush();
			System.out.println(new StringBuilder("read finish...").append(
					new Date(System.currentTimeMillis())).toString());
		}
	}
}
