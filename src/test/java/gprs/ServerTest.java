/*
 * Tests the server end to end: starts Server.main in a background thread, sends frames over TCP as
 * a device would, then checks the reply and queries the database. Each test first clears the rows
 * or tables it reads, and several expect the server to create endline_ plus station code tables
 * itself. Rejected messages are expected to get no reply, which send returns as an empty string.
 */
package gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import util.DBUtils;
import util.PropertiesUtils;

/**
 * 像设备一样经TCP发帧给真实的服务器，再查库
 */
public class ServerTest {
	/**
	 * Reply expected for every accepted message; send returns it unchanged.
	 */
	static final String OK = "JINTOUXIANOK";
	/**
	 * Sent after station code and track in the first frame and expected back in the phone column.
	 */
	static final String PHONE = "8613800138000";

	@BeforeClass
	public static void startServer() throws Exception {
		Thread t = new Thread(() -> {
			try {
				Server.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon so the endless accept loop cannot keep the JVM alive after the tests; the
		// one-second sleep gives the listener time to bind.
		t.setDaemon(true);
		t.start();
		Thread.sleep(1000);
	}

	/** 逐帧发送，帧间停顿，读到服务器关闭连接，返回回答，没有回答为空串 */
	static String send(String... frames) throws Exception {
		int port = Integer.parseInt(PropertiesUtils.getValue("port", "config.properties"));
		try (Socket s = new Socket("localhost", port)) {
			// If the server neither replies nor closes within two seconds, read throws and the
			// test fails instead of hanging.
			s.setSoTimeout(2000);
			OutputStream os = s.getOutputStream();
			for (String f : frames) {
				os.write(f.getBytes());
				os.flush();
				// The pause makes each frame likely to arrive as a separate read on the server
				// side.
				Thread.sleep(250);
			}
			InputStream is = s.getInputStream();
			byte[] buf = new byte[64];
			int n = 0;
			// Reads until the server closes the connection or 64 bytes are filled; if nothing
			// came, n stays 0 and the result is an empty string.
			for (int r; n < buf.length && (r = is.read(buf, n, buf.length - n)) != -1;)
				n += r;
			return new String(buf, 0, n);
		}
	}

	/** 执行SQL，查询时返回第一行各列（逗号分隔），否则返回null */
	static String sql(String sql) throws Exception {
		Connection conn = DBUtils.getConnection();
		Statement st = conn.createStatement();
		ResultSet rs = null;
		StringBuilder row = null;
		// execute is true only for statements that produce results, so DELETE and DROP yield null,
		// as does a query with no rows.
		if (st.execute(sql) && (rs = st.getResultSet()).next()) {
			row = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
				row.append(",").append(rs.getString(i));
		}
		DBUtils.closeAll(conn, st, rs);
		return row == null ? null : row.toString();
	}

	/** 双帧报告：第一帧站码+轨道+电话，第二帧键值对 */
	static String report(String station, String track, String pairs) throws Exception {
		// Example: TESTSTATION1 and 0001 give first frame $F1,N2,S,TESTSTATION10001 followed
		// directly by the phone, with no separators.
		return send("$F1,N2,S," + station + track + PHONE, "$F2,N2,DT," + pairs + "#");
	}

	@Test
	public void singleFrame() throws Exception {
		sql("DELETE FROM endline_HEBJHEBDYQZ0 WHERE track='t1'");
		assertEquals(OK, send("$F1,N1,T,t1,B,240,R,1,S1,2,S2,3,S3,4,S4,5"));
		// 一帧分两次到达
		assertEquals(OK, send("$F1,N1,T,t1,B,240,", "R,1,S1,2,S2,3,S3,4,S4,5"));
		// B maps to battery, R to radio_station, S1 to S4 to sensor1 to sensor4; only the first
		// matching row is compared.
		assertEquals("240,1,2,3,4,5", sql("SELECT battery,radio_station,sensor1,sensor2,sensor3,sensor4"
				+ " FROM endline_HEBJHEBDYQZ0 WHERE track='t1'"));
	}

	@Test
	public void twoFrames() throws Exception {
		sql("DROP TABLE IF EXISTS endline_TESTSTATION1");
		assertEquals(OK, report("TESTSTATION1", "0001", "B,240,R,1,S1,2,S2,3,S3,4,S4,5"));
		// 两帧一次到达
		assertEquals(OK, send("$F1,N2,S,TESTSTATION10001" + PHONE + "$F2,N2,DT,B,240,R,1,S1,2,S2,3,S3,4,S4,5#"));
		assertEquals("0001,8613800138000,240,1,2,3,4,5,1",
				sql("SELECT track,phone,battery,radio_station,sensor1,sensor2,sensor3,sensor4,FLAG FROM endline_TESTSTATION1"));
	}

	@Test
	public void faultCopiedToBreakdown() throws Exception {
		sql("DROP TABLE IF EXISTS endline_TESTSTATION2");
		sql("DELETE FROM endline_breakdown WHERE track LIKE 'TESTSTATION2%'");
		assertEquals(OK, report("TESTSTATION2", "0001", "B,240,R,1,S1,1,S2,1,S3,1,S4,1"));
		assertEquals(OK, report("TESTSTATION2", "0002", "B,200,R,1,S1,1,S2,1,S3,1,S4,1"));
		assertEquals("0", sql("SELECT FLAG FROM endline_TESTSTATION2 WHERE track='0002'"));
		// Track is stored as station code plus track; the first breakdown row must be the
		// battery-200 report.
		assertEquals("TESTSTATION20002,200,0",
				sql("SELECT track,battery,FLAG FROM endline_breakdown WHERE track LIKE 'TESTSTATION2%'"));
	}

	@Test
	public void manyFrames() throws Exception {
		String frame = "S,TESTSTATION30001" + PHONE;
		assertEquals(OK, send("$F1,N3," + frame, "$F2,N3," + frame, "$F3,N3,DT,B,240#"));
		// 中间一帧长度不对：不回答
		assertEquals("", send("$F1,N3," + frame, "$F2,N3," + frame.substring(1), "$F3,N3,DT,B,240#"));
	}

	@Test
	public void badStationCode() throws Exception {
		// A hyphen in the station code gets no reply; SHOW TABLES finds no row, so sql returns
		// null.
		assertEquals("", report("TESTSTATION-", "0001", "B,240,R,1,S1,1,S2,1,S3,1,S4,1"));
		assertNull(sql("SHOW TABLES LIKE 'endline_TESTSTATION-'"));
		// 轨道里有空格
		sql("DROP TABLE IF EXISTS endline_TESTSTATION4");
		assertEquals("", report("TESTSTATION4", "00 1", "B,240,R,1,S1,1,S2,1,S3,1,S4,1"));
		assertNull(sql("SHOW TABLES LIKE 'endline_TESTSTATION4'"));
	}

	/** 故障规则：电池225及以下、传感器为0 */
	@Test
	public void faultRule() throws Exception {
		sql("DROP TABLE IF EXISTS endline_TESTSTATION5");
		sql("DELETE FROM endline_breakdown WHERE track LIKE 'TESTSTATION5%'");
		// 225 is the highest faulty battery and 226 a normal one; a single zero sensor also gives
		// FLAG 0.
		report("TESTSTATION5", "0225", "B,225,R,1,S1,1,S2,1,S3,1,S4,1");
		report("TESTSTATION5", "0226", "B,226,R,1,S1,1,S2,1,S3,1,S4,1");
		report("TESTSTATION5", "0003", "B,240,R,1,S1,1,S2,1,S3,0,S4,1");
		assertEquals("0", sql("SELECT FLAG FROM endline_TESTSTATION5 WHERE track='0225'"));
		assertEquals("1", sql("SELECT FLAG FROM endline_TESTSTATION5 WHERE track='0226'"));
		assertEquals("0", sql("SELECT FLAG FROM endline_TESTSTATION5 WHERE track='0003'"));
	}
}
