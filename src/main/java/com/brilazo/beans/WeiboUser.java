/*
 * Holds one user's name, nick, id, picture path, sex code and list position in public fields; the
 * constructor stores userSex as sex.
 */
package com.brilazo.beans;

public class WeiboUser {

	public String username;
	public String nick;
	public String userid;
	public String userPicPath;
	public int sex;
	/**
	 * 在其列表中的序号
	 */
	public int userIdInList;

	public WeiboUser(String username, String nick, String userid, String userPicPath,
			int userSex, int userIdInList) {
		this.username = username;
		this.userid = userid;
		this.userPicPath = userPicPath;
		this.sex = userSex;
		this.userIdInList = userIdInList;
		this.nick = nick;
	}

}
