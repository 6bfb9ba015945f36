/*
 * Plain holder for one chapter's id and name, both kept as the strings read from the JSON; it does
 * no parsing itself.
 */
package com.brilazo.beans;

/**
 * One entry of a review's "chapter_list" ({"<chapter_id>":"<chapter name>"}), kept as strings.
 */
public class ChapterList {
	String chapter_id;
	String chapter_name;

	public String getChapter_id() {
		return chapter_id;
	}
	public void setChapter_id(String chapter_id) {
		this.chapter_id = chapter_id;
	}
	public String getChapter_name() {
		return chapter_name;
	}
	public void setChapter_name(String chapter_name) {
		this.chapter_name = chapter_name;
	}
}
