/*
 * Holds one travel-note comment and the replies under it as plain fields with getters and setters;
 * no parsing or checking happens here. TravelCommentAdapter reads the user, client, time and text
 * fields to draw a row. It also writes the two touch flags, which later click handling reads.
 */
package com.brilazo.beans;

import java.util.List;

/**
 * 游记评论: one comment of the comment/get list as NetUtil.getJson fills it, with its replies in
 * commentslist. reply and secondCooment are set by TravelCommentAdapter when the avatar or the
 * reply area of the row is touched, and read by TravelComment3 when the row is clicked.
 */
public class Comment {
	/**
	 * Has only a setter; nothing here reads it back.
	 */
	String commentNum;
	String user_id;
	String comment_id;
	String addtime;
	String comment_text;
	/**
	 * When true, the adapter ignores avatar_id, user_sex_id and user_username and shows a
	 * placeholder picture and name.
	 */
	boolean userisnull;
	/**
	 * "1" selects the male default avatar; any other value selects the female one.
	 */
	String user_sex_id;
	/**
	 * Passed to Image.getRightImage with size "c65x65" to build the avatar address.
	 */
	String avatar_id;
	String user_username;
	/**
	 * When true, client_text is ignored and the row says the comment came from the web version.
	 */
	boolean clientisnull;
	String client_text;
	/**
	 * 二级评论的条数
	 */
	int geshu;
	/**
	 * The fields of the last reply read, as NetUtil writes each reply onto the comment too.
	 */
	String comments_comment_text;
	String comments_addtime;
	String comments_user_name;
	String comments_client_text;
	/**
	 * The adapter adds these entries to the row from the last to the first.
	 */
	List<Comments> commentslist;

	boolean reply;//点击了用户头像或用户名
	boolean secondCooment;//点击了二级评论（回复）

	public void setCommentNum(String commentNum) {
		this.commentNum = commentNum;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getComment_id() {
		return comment_id;
	}
	public void setComment_id(String comment_id) {
		this.comment_id = comment_id;
	}
	public String getAddtime() {
		return addtime;
	}
	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
	public String getComment_text() {
		return comment_text;
	}
	public void setComment_text(String comment_text) {
		this.comment_text = comment_text;
	}
	public boolean getUserisnull() {
		return userisnull;
	}
	public void setUserisnull(boolean userisnull) {
		this.userisnull = userisnull;
	}
	public String getUser_sex_id() {
		return user_sex_id;
	}
	public void setUser_sex_id(String user_sex_id) {
		this.user_sex_id = user_sex_id;
	}
	public String getAvatar_id() {
		return avatar_id;
	}
	public void setAvatar_id(String avatar_id) {
		this.avatar_id = avatar_id;
	}
	public String getUser_username() {
		return user_username;
	}
	public void setUser_username(String user_username) {
		this.user_username = user_username;
	}
	public boolean getClientisnull() {
		return clientisnull;
	}
	public void setClientisnull(boolean clientisnull) {
		this.clientisnull = clientisnull;
	}
	public String getClient_text() {
		return client_text;
	}
	public void setClient_text(String client_text) {
		this.client_text = client_text;
	}
	public void setGeshu(int geshu) {
		this.geshu = geshu;
	}
	public void setComments_comment_text(String comments_comment_text) {
		this.comments_comment_text = comments_comment_text;
	}
	public void setComments_addtime(String comments_addtime) {
		this.comments_addtime = comments_addtime;
	}
	public void setComments_user_name(String comments_user_name) {
		this.comments_user_name = comments_user_name;
	}
	public void setComments_client_text(String comments_client_text) {
		this.comments_client_text = comments_client_text;
	}
	/**
	 * null when the comment has no replies.
	 */
	public List<Comments> getCommentslist() {
		return commentslist;
	}
	public void setCommentslist(List<Comments> commentslist) {
		this.commentslist = commentslist;
	}
	public boolean getReply() {
		return reply;
	}
	public void setReply(boolean reply) {
		this.reply = reply;
	}
	public boolean getSecondCooment() {
		return secondCooment;
	}
	public void setSecondCooment(boolean secondCooment) {
		this.secondCooment = secondCooment;
	}
}
