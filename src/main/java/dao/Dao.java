/*
 * Writes received frame lines to database tables through JDBC. For two-line batches, analysis1
 * reads the first line's fixed tail and starts an INSERT, analysis2 adds column/value pairs from
 * later lines and a FLAG column, and insertLineV1 creates the target table first if it is missing.
 * analysis1 must run before analysis2, since it sets headLength. Fault data is also copied into
 * endline_breakdown.
 */
package dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

import util.DBUtils;
import util.PropertiesUtils;

public class Dao implements IDao {
	/**
	 * Set by analysis1 from the first line, then read by analysis2.
	 */
	int headLength;

	/**
	 * 面对的是收尾机数据 先检查当前sql语句是否存在数据表 是否只有一个text　是，字符串规范长度
	 */
	@Override
	public boolean insertLineV1(ArrayList<String> texts) {
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		StringBuilder sKey = new StringBuilder();// 表键
		StringBuilder sValue = new StringBuilder();// 表值
		StringBuilder sql = new StringBuilder();
		ArrayList<String> params = new ArrayList<String>();// 绑定参数值
		ResultSet rs = null;
		try {
			String code = analysis1(sKey, sValue, params, texts);// 第一个是表名
			// The 12-character suffix is concatenated into SQL text, so a code with spaces or
			// other characters is rejected before any statement runs.
			if (code.contains(" ")
					|| !code.substring(0, 12).matches("[A-Za-z0-9_]+")) {
				return false;
			}
			String line_table = new StringBuilder("endline_").append(
					code.substring(0, 12)).toString();// 判断是否存在表名
			String sExist = new StringBuilder("SHOW TABLES LIKE '").append(
					line_table).append("'").toString();
			// 不存在就新建,查询结构和endline_test 一样的表.
			String sCreate = new StringBuilder("CREATE TABLE ").append(
					line_table).append(" SELECT * FROM endline_test WHERE 1=2")
					.toString();

			// An empty result means no such table; WHERE 1=2 copies endline_test's columns without
			// rows.
			ps = conn.prepareStatement(sExist);// 是否存在表。
			rs = ps.executeQuery();
			if (!rs.next()) {
				ps.close();
				ps = conn.prepareStatement(sCreate);
				ps.execute();
			}
			ps.close();

			// 2,开始处理插入语句。
			int ok = analysis2(sKey, sValue, params, texts);
			// With one pair the SQL ends "(track,phone,k,FLAG,time) VALUES(?,?,?,1,?)", so the
			// timestamp binds to parameter 4.
			ps = conn.prepareStatement(sql
					.append(sKey)
					.append(",time) VALUES")
					.append("(")
					.append(sValue)
					.append(")")
					.toString());
			for (int n = 0; n < params.size(); n++) {
				ps.setString(n + 1, params.get(n));
			}
			ps.setTimestamp(params.size() + 1, new Timestamp(System.currentTimeMillis()));
			int i = ps.executeUpdate();
			// Normal data stops here with the insert result; fault data continues to the breakdown
			// copy.
			if (ok == 1) {
				if (i == 1) {
					return true;
				} else {
					return false;
				}
			}
			ps.close();
			rs.close();
			String copy_sql = new StringBuilder(
					"insert into endline_breakdown select  * from ").append(
					line_table).append(" order by time desc limit 1")
					.toString();

			ps = conn.prepareStatement(copy_sql);
			i += ps.executeUpdate();
			// Rewrites the newest breakdown row whose track is the 4-character track to the full
			// 16-character code.
			String copy2_sql = "update endline_breakdown set track=?  where track=? order by time desc limit 1";
			ps.close();
			ps = conn.prepareStatement(copy2_sql);
			ps.setString(1, code);
			ps.setString(2, code.substring(12, 16));// 根据实际情况，注意修改。
			i += ps.executeUpdate();
			// Fault path expects one inserted, one copied and one updated row, three in total.
			if (i != 3) {
				conn.rollback();
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			DBUtils.closeAll(conn, ps, rs);
		}
		return true;
	}

	/**
	 * 解析第二帧数据
	 * @param sKey
	 * @param sValue
	 * @param params
	 * @param texts
	 * @throws Exception
	 */
	private int analysis2(StringBuilder sKey, StringBuilder sValue,
			ArrayList<String> params, ArrayList<String> texts) throws Exception {
		StringTokenizer st = null;
		int flag = 1;// 1正常数据,0是故障信号
		for (int i = 1; i < texts.size(); i++) {
			String s = texts.get(i).substring(headLength + 1);
			st = new StringTokenizer(s, ",");
			int len = st.countTokens() / 2;
			for (int j = 0; j < len; j++) {
				String key = PropertiesUtils.getValue(st.nextToken(),
						"endline.properties");
				String value = st.nextToken();
				// Once a fault is seen, flag stays 0 and later pairs are not checked.
				if (flag==1)
				   flag = detect(key, value);// 判断是否为故障信号
				sKey.append(",").append(key);
				sValue.append(",?");
				params.add(value);
			}
		}
		System.out.println(flag);
		// FLAG gets the flag as a literal; the last placeholder takes the time value.
		sValue.append(",").append(flag).append(",?");// 预留失败机有意义的位作为,FLAG用
		sKey.append(",FLAG");

		if (flag == 0) {
			return 0;
		}
		return 1;
	}

	private int detect(String key, String value) {
		switch (key) {
		case "battery":
			// Battery at or below 225 is a fault: "225" gives 0, "226" gives 1.
			if(Integer.parseInt(value)<=225)
				return 0;
			else
				return 1;
		case "radio_station":
		case "sensor1":
		case "sensor2":
		case "sensor3":
		case "sensor4":
			return value.equals("0") ? 0 : 1;
		default:
			return 1;
		}
	}

	/**
	 * 解析第一帧数据
	 * 
	 * @param sKey
	 * @param sValue
	 * @param params
	 * @param texts
	 * @throws SQLException
	 */
	private String analysis1(StringBuilder sKey, StringBuilder sValue,
			ArrayList<String> params, ArrayList<String> texts) throws SQLException {
		String text = texts.get(0);
		// The last 29 characters are a 12-character table suffix, a 4-character track and a
		// 13-character phone; a 41-character line gives headLength 12.
		headLength = text.length() - 29;
		String s = text.substring(headLength, text.length());
		String code = s.substring(0, 16);
		sKey.append("insert into ").append("endline_")
				.append(code.substring(0, 12)).append(" (track,phone");
		sValue.append("?,?");
		params.add(s.substring(12, 16));
		params.add(s.substring(16, 29));
		return code;
	}

	/**
	 * 单帧数据，首个键值对不入库
	 */
	@Override
	public boolean insertLineYuquan(String text) {
		Connection conn = DBUtils.getConnection();
		String sql = "insert endline_HEBJHEBDYQZ0 values(?,?,?,?,?,?,?,?)";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			// Pair 0's value is skipped and pair i binds to parameter i, so eight pairs fill 1 to
			// 7.
			StringTokenizer st = new StringTokenizer(text, ",");
			int len = st.countTokens() / 2;
			for (int i = 0; i < len; i++) {
				st.nextToken();
				String value = st.nextToken();
				if (i == 0) {
					continue;
				}
				ps.setString(i, value);
			}
			ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
			int i = ps.executeUpdate();
			if (i == 1) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			DBUtils.closeAll(conn, ps, null);
		}
	}
    
	
	/**
	 * 多帧数据，只输出帧数
	 */
	@Override
	public boolean insertLineV2(ArrayList<String> text) {
       // Only prints the line count and reports success; nothing is stored.
       System.out.println(new StringBuilder("数据长度是：").append(text.size()).toString());
		return true;
	}

}
