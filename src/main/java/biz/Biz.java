/*
 * Picks a database insert path from the number of frame lines in a batch.
 */
package biz;

import dao.Dao;
import dao.IDao;

import java.util.ArrayList;

public class Biz implements IBiz {
	IDao dao = new Dao();

	/**
	 * 文本文件有多行，每行代表一帧
	 * version1:单帧、双帧
	 * 1，检查sql语句是否存在数据表
	 * 2，不存在就创建
	 * 3，开始copy数据
	 */
	@Override
	public boolean insert(ArrayList<String> texts) {
		boolean flag=false;
		if(texts.size()==1){//长度为1是单帧数据
		 flag=dao.insertLineYuquan(texts.get(0));
		}else if(texts.size()==2){
		 flag= dao.insertLineV1(texts);
		}else{
			// Reached by empty lists too, as well as three or more lines.
			flag=dao.insertLineV2(texts);
		}
		return flag;
	}
  
}
