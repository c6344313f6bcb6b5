/*
 * Declares one operation that takes a list of strings and returns a boolean.
 */
package biz;

import java.util.ArrayList;

public interface IBiz {

	boolean insert(ArrayList<String> texts);

}
