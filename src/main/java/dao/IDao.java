/*
 * Insert operations for one, two, or many received frame lines.
 */
package dao;

import java.util.ArrayList;

public interface IDao {

	boolean insertLineV1(ArrayList<String> texts);

	boolean insertLineYuquan(String text);

	boolean insertLineV2(ArrayList<String> text);

}
