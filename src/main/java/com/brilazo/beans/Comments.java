/*
 * Holds the four strings of one reply, shown by TravelCommentAdapter in a secondtravelcomment
 * view. The name goes through Infor.getUserTextView, the time through DateFormat.getStrTime, and
 * the client text is placed after "来自  ".
 */
package com.brilazo.beans;

/**
 * 二级评论: one reply to a comment, from the comment's "comments" object.
 */
public class Comments {
	String comments_comment_text;
	String comments_addtime;
	String comments_user_name;
	String comments_client_text;

	public String getComments_comment_text() {
		return comments_comment_text;
	}
	public void setComments_comment_text(String comments_comment_text) {
		this.comments_comment_text = comments_comment_text;
	}
	public String getComments_addtime() {
		return comments_addtime;
	}
	public void setComments_addtime(String comments_addtime) {
		this.comments_addtime = comments_addtime;
	}
	public String getComments_user_name() {
		return comments_user_name;
	}
	public void setComments_user_name(String comments_user_name) {
		this.comments_user_name = comments_user_name;
	}
	public String getComments_client_text() {
		return comments_client_text;
	}
	public void setComments_client_text(String comments_client_text) {
		this.comments_client_text = comments_client_text;
	}
}
