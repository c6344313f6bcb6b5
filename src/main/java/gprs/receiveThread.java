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
	int length = 0;

	@Override
	public void run() {
		try {
			InputStream is = client.getInputStream();
			os = client.getOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			System.out.println("start reading...");
			// 文本文件有多行，每行代表一帧，知道文件结尾#分割
			ArrayList<String> list = new ArrayList<String>();
			while ((len = is.read(buffer)) != -1) {
				String text = new String(buffer, 0, len);
				System.out.println(text);

				frameId = Integer.parseInt(text.substring(2, 3));
				length = Integer.parseInt(text.substring(5, 6));
				if (text.length() == 41 && !text.endsWith("#") && (length == 1)) {
					list.add(text);// 允许第一帧，进入容器
					break;// 单帧数据，结束读取
				}
				if (text.length() == 38 && !text.endsWith("#") && (length == 2)) {
					list.add(text);// 允许第二帧，进入容器
				}
				if (text.endsWith("#") && (frameId == length)) {// 收尾验证
					text = text.substring(0, text.length() - 1);// 去掉#号
					list.add(text);
					break;
				}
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
		}

	}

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
