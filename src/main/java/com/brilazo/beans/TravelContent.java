/*
 * Carries one piece of travel content (review title, author profile fields, chapter and paging
 * values, error flags and text, a top-level note and a list of Note objects) from whoever fills it
 * through the setters to whoever reads it back. Nothing is derived or cross-checked: each getter
 * returns exactly the last value its setter stored, or null or false if it was never set.
 */
package com.brilazo.beans;

import java.util.List;

/**
 * Plain holder with no parsing or checks. Counts, page numbers and times stay as the strings they
 * were set with, so callers convert them and handle null or non-numeric text. Fields are
 * package-private, so other classes in com.brilazo.beans can bypass the accessors.
 */
public class TravelContent {
	String review_title;
	String avatar_id;
	String addtime;
	String user_sex_id;
	String user_style_mobi_small;
	String user_style_mobi_big;
	String usersign;
	String userid;
	String username;
	String chapterid;
	String chaptername;
	/**
	 * content and error are primitives, so they read false before any setter call; a reader cannot
	 * tell an unset flag from one set to false.
	 */
	boolean content;
	boolean error;
	/**
	 * Holds whatever list setChapterlist was given; the setter assigns the reference without
	 * copying it, so later changes made through the caller's list show up here too.
	 */
	List<ChapterList> chapterlist;
	
	String chapter_count;
	String chapter_page;
	String chapter_page_count;
	
	/**
	 * errorstring and error_text are two independent text slots, and setError touches neither, so
	 * a reader has to know which one the producer fills.
	 */
	String errorstring;
	String  error_text;
    List<Note> notelist;
    /**
     * A single ChapterList kept apart from chapterlist; nothing links it to an element of that
     * list or to the chapterid and chaptername strings above.
     */
    ChapterList chapter;
	
    String version;
    String chapter_page_num;
    
    
    String attachment;
	String client_text;
	String comment_num;
	
	String note_addtime;
	
    boolean isnotes;//是否带小游记
    
    
    
    
    /**
     * note_attach_id, note_text and note_addtime describe a note at the top level, separate from
     * the Note objects in notelist; isnotes is not derived from any of them or from notelist being
     * empty.
     */
    String note_attach_id;
    String note_text;
    
    
    String review_image;
    
	public String getReview_image() {
		return review_image;
	}
	public void setReview_image(String review_image) {
		this.review_image = review_image;
	}
	 
	 
	/**
	 * getNote and setNote are the only accessors for notelist; the field and its accessors have
	 * different names.
	 */
	public List<Note> getNote() {
		return notelist;
	}
	public void setNote(List<Note> notelist) {
		this.notelist = notelist;
	}
	public String getNote_text() {
		return note_text;
	}
	public void setNote_text(String note_text) {
		this.note_text = note_text;
	}
	public String getNote_attach_id() {
		return note_attach_id;
	}
	public void setNote_attach_id(String note_attach_id) {
		this.note_attach_id = note_attach_id;
	}
	public String getAttachment() {
		return attachment;
	}
	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
	public String getClient_text() {
		return client_text;
	}
	public void setClient_text(String client_text) {
		this.client_text = client_text;
	}
	public String getNote_addtime() {
		return note_addtime;
	}
	public void setNote_addtime(String note_addtime) {
		this.note_addtime = note_addtime;
	}
	/**
	 * The is-prefix of the boolean getter is added to a field name that already starts with "is".
	 */
	public boolean isIsnotes() {
		return isnotes;
	}
	public void setIsnotes(boolean isnotes) {
		this.isnotes = isnotes;
	}
	public String getChapter_page_count() {
		return chapter_page_count;
	}
	public void setChapter_page_count(String chapter_page_count) {
		this.chapter_page_count = chapter_page_count;
	}
	public String getComment_num() {
		return comment_num;
	}
	public void setComment_num(String comment_num) {
		this.comment_num = comment_num;
	}
	public String getChapter_page_num() {
		return chapter_page_num;
	}
	public void setChapter_page_num(String chapter_page_num) {
		this.chapter_page_num = chapter_page_num;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getErrorstring() {
		return errorstring;
	}
	public void setErrorstring(String errorstring) {
		this.errorstring = errorstring;
	}
	public String getError_text() {
		return error_text;
	}
	public void setError_text(String error_text) {
		this.error_text = error_text;
	}
	public List<ChapterList> getChapterlist() {
		return chapterlist;
	}
	/**
	 * Like setNote, this stores the caller's list reference directly, so null passes through and
	 * getChapterlist then returns null.
	 */
	public void setChapterlist(List<ChapterList> chapterlist) {
		this.chapterlist = chapterlist;
	}
	public ChapterList getChapter() {
		return chapter;
	}
	public void setChapter(ChapterList chapter) {
		this.chapter = chapter;
	}
	
	public String getReview_title() {
		return review_title;
	}
	public void setReview_title(String review_title) {
		this.review_title = review_title;
	}
	public String getAvatar_id() {
		return avatar_id;
	}
	public void setAvatar_id(String avatar_id) {
		this.avatar_id = avatar_id;
	}
	public String getAddtime() {
		return addtime;
	}
	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
	public String getUser_sex_id() {
		return user_sex_id;
	}
	public void setUser_sex_id(String user_sex_id) {
		this.user_sex_id = user_sex_id;
	}
	public String getUser_style_mobi_small() {
		return user_style_mobi_small;
	}
	public void setUser_style_mobi_small(String user_style_mobi_small) {
		this.user_style_mobi_small = user_style_mobi_small;
	}
	public String getUser_style_mobi_big() {
		return user_style_mobi_big;
	}
	public void setUser_style_mobi_big(String user_style_mobi_big) {
		this.user_style_mobi_big = user_style_mobi_big;
	}
	public String getUsersign() {
		return usersign;
	}
	public void setUsersign(String usersign) {
		this.usersign = usersign;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public boolean isContent() {
		return content;
	}
	public void setContent(boolean content) {
		this.content = content;
	}
	public boolean isError() {
		return error;
	}
	public void setError(boolean error) {
		this.error = error;
	}
	public String getChapter_count() {
		return chapter_count;
	}
	public void setChapter_count(String chapter_count) {
		this.chapter_count = chapter_count;
	}
	public String getChapterid() {
		return chapterid;
	}
	public void setChapterid(String chapterid) {
		this.chapterid = chapterid;
	}
	public String getChaptername() {
		return chaptername;
	}
	public void setChaptername(String chaptername) {
		this.chaptername = chaptername;
	}
	public String getChapter_page() {
		return chapter_page;
	}
	public void setChapter_page(String chapter_page) {
		this.chapter_page = chapter_page;
	}
	
	
}
