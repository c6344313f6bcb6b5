/*
 * Opens JDBC connections from the url, user and password keys in config.properties and closes
 * result sets, statements and connections.
 */
package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtils {

	/**
	 * 按config.properties打开数据库连接，自动提交
	 */
	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(
					PropertiesUtils.getValue("url", "config.properties"),
					PropertiesUtils.getValue("user", "config.properties"),
					PropertiesUtils.getValue("password", "config.properties"));
		} catch (SQLException e) {
			e.printStackTrace();
			// The stack trace is printed and null returned, so callers must check for null before
			// using the connection.
			return null;
		}
	}

	public static void closeAll(Connection conn, Statement ps, ResultSet rs) {
		// Closes in reverse order of creation: result set, then statement, then connection; null
		// arguments are skipped.
		try {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
