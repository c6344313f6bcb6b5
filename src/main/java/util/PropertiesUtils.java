/*
 * Looks up one key in a classpath properties file, rereading the file on every call; an absent key
 * gives null.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {

	/**
	 * 读取类路径下配置文件中某个键的值，没有则返回null
	 */
	public static String getValue(String key, String fileName) {
		Properties props = new Properties();
		// The resource is found through the class loader, and try-with-resources closes the stream
		// after loading.
		try (InputStream in = PropertiesUtils.class.getClassLoader()
				.getResourceAsStream(fileName)) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return props.getProperty(key);
	}
}
