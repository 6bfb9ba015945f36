/*
 * Rewrites travel-note HTML for display and pulls image lists out of the same HTML. Both parse
 * overloads use Jsoup to walk every img tag. An img whose src contains /note/image?id= is a
 * placeholder. It is replaced by a styled note card, built by the matching createElement overload
 * from either a JSON-derived map or a TravelContent. Any other img gets a click handler and is
 * downloaded through JSONParser.getImageBitmap, and then its src is cut down to the bare file
 * name. The getter methods parse the HTML again on each call and return URLs, bitmaps or a count,
 * each choosing whether to skip or resolve placeholders.
 */
package com.brilazo.mobi.activity;

import android.graphics.Bitmap;
import android.util.Log;

import com.brilazo.Information.DateFormat;
import com.brilazo.Information.Infor;
import com.brilazo.beans.Note;
import com.brilazo.beans.TravelContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParse {
	/**
	 * 解析hmtl与json<br>
	 * 使用一对一匹配
	 * 
	 * @param htmlString
	 * @param jsonMap
	 * @return
	 */
	public static String parse(String htmlString,
			Map<String, Object> jsonMap) {
		String content = null;
		Document dom;
		try {
			dom = Jsoup.parse(htmlString);
			// Body load calls window.MyContent.getScrollHeight(), so whatever hosts this HTML must
			// expose a MyContent object to the page's script, as the onclick handlers below also
			// require.
			dom.body().attr("onload", "window.MyContent.getScrollHeight()");
			dom.body().attr("style", "margin-right:-2;margin-left:6");
			 
			Elements pics = dom.getElementsByTag("img");
 
			for (Element element : pics) {	

				// The note id is whatever follows the prefix, e.g. src /note/image?id=42 gives
				// imageNumber "42", which must then be a key in jsonMap's notes map.
				if (element.attr("src").contains("/note/image?id=")) {
					String imageNumber = element.attr("src").replace(
							"/note/image?id=", "");
					Element p = createElement(imageNumber, dom, jsonMap);
					// replaceWith swaps the card in at the img's position, while the loop
					// continues over the list that was collected before any replacement.
					element.replaceWith(p);

				} else {
				
					String picString = "\"" + element.attr("title") + "\"";
					element.attr("onclick", "window.MyContent.showToast("
							+ picString + ")");
					element.attr("style", "margin :10;");
					// Called for its side effect: it leaves the image file in the local brilazo
					// cache, downloading it only if the file is missing.
					JSONParser.getImageBitmap(Infor.PIC_URL+ element.attr("src"));
					// 这两句很关键
					String fileName = element.attr("src").substring(
							element.attr("src").lastIndexOf("/") + 1);
					// Keeps only the last path segment, e.g. /upload/2/abc.jpg becomes abc.jpg,
					// which is the name getImageBitmap stored the file under.
					element.attr("src",fileName);
				}

			}
			// Any exception, including a note id missing from the map in createElement, skips this
			// line and the method returns null.
			content = dom.html();

		} catch (Exception e) {

		}
		return content;
	}

	/**
	 * Builds a note card div from the JSON map. The notes entry of map2 is itself a map keyed by
	 * note id, and the values read here are Strings because JSONStringParser stores non-object
	 * values as text. A missing id leaves map null, so the first get throws, and the calling parse
	 * turns that into a null result.
	 */
	private static Element createElement(String ImageNumber, Document dom, Map<String, Object> map2) {
		// map2为json的map
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) ((Map<String, Object>) map2
		            .get("notes")).get(ImageNumber);

		Element div = dom.createElement("div");
		div.attr("onclick", "window.MyContent.showMoveToast(" + ImageNumber
				+ ")");
		div.attr(
				"style",
				"background-color: rgba(255%,255%,255%,0.3);border-style: solid;border-color: rgba(0%,0%,0%,0.15);border-width:1;padding-left:5;padding-right:5;margin-top:10");

		Element p = dom.createElement("p");
		p.text((String) map.get("note_text"));
		div.appendChild(p);

		
		
		// note_attach_id is compared as a string, and each branch appends a different attachment
		// block. Any other value adds only the text, source and time.
		if (map.get("note_attach_id").equals("3")) {
			Element griddiv = dom.createElement("div");
			Element img = dom.createElement("img");
			// Same cache-then-rename steps as parse: download under PIC_URL, then point src at the
			// bare file name.
			JSONParser.getImageBitmap(Infor.PIC_URL
					+ (String) map.get("attachment"));
			img.attr("src", ((String) map.get("attachment")).substring(
					((String) map.get("attachment")).lastIndexOf("/") + 1));
			// 以上两句为关键
			griddiv.attr("align", "center");
			img.attr("style", "margin-bottom :-15;");
			griddiv.appendChild(img);
			div.appendChild(griddiv);
		} else if (map.get("note_attach_id").equals("4")) {
			Element griddiv = dom.createElement("div");
			Element img = dom.createElement("img");
			// Shows a bundled asset image and reads nothing from the attachment field.
			img.attr("src", "file:///android_asset/precord.png");
			griddiv.attr("align", "center");
			img.attr("style", "margin-bottom :-15;");
			griddiv.appendChild(img);
			div.appendChild(griddiv);
		} else if (map.get("note_attach_id").equals("1")) {
			Element p_Element = dom.createElement("p");
			p_Element.text((String) map.get("attachment"));
			div.appendChild(p_Element);
		} else if (map.get("note_attach_id").equals("2")) {
			Element griddiv = dom.createElement("div");
			Element img = dom.createElement("img");
			// The attachment is used as the src exactly as given, with no download and no PIC_URL
			// prefix.
			img.attr("src", (String) map.get("attachment"));
			img.attr("style", "margin-bottom :-15;");
			griddiv.attr("align", "center");
			griddiv.appendChild(img);
			div.appendChild(griddiv);
		}
		// Footer: two floated paragraphs for the client text and the formatted add time, then a
		// clear:both paragraph so the floats stay inside the card's border.
		Element father_p = dom.createElement("p");
		father_p.attr("style", "text-align:center");
		Element p_left = dom.createElement("p");
		p_left.attr("style", "text-align:left;float:left;font-size:12px;");

		// client is a nested map, so its text field is read one level down.
		p_left.text("来自 " + ((Map<String, Object>) map.get("client")).get("text"));
		father_p.appendChild(p_left);
		Element p_right = dom.createElement("p");
		p_right.attr("style",
				"text-align:right;float:right;font-size:12px");
		p_right.text(DateFormat.getStrTime((String) map.get("addtime")));
		father_p.appendChild(p_right);

		Element p_clear = dom.createElement("p");
		p_clear.attr("style", "clear:both");
		father_p.appendChild(p_clear);
		div.appendChild(father_p);

		return div;
	}

	/**
	 * 解析hmtl与集合<br>
	 * 使用一对一匹配
	 * 
	 * @param width
	 * @param htmlString
	 * @param travel
	 * @return
	 */
	public static String parse(String width,String htmlString,
			TravelContent travel) {

		Document dom;
		try {
			
			dom = Jsoup.parse(htmlString);
			dom.body().attr("onload", "window.MyContent.getScrollHeight()");
			dom.body().attr("style", "margin-right:-2;margin-left:6");
			// Adds a script element whose text defines a function h that reads
			// document.body.scrollHeight.
			Element script = dom.createElement("script");
			script.attr("language", "javascript");
			script.attr("type", "html/text");
			script.text("function h(){document.body.scrollHeight}");
			dom.body().appendChild(script);

			Elements pics = dom.getElementsByTag("img");
			for (Element element : pics) {
				if (element.attr("src").contains("/note/image?id=")) {
					String str = element.attr("src").replace(
							"/note/image?id=", "");
					// Resolves the placeholder through the TravelContent overload, which matches
					// note ids as strings.
					Element p = createElement(str, dom, travel);
					element.replaceWith(p);

				} else {
					String picString = "\"" + element.attr("title") + "\"";
					element.attr("onclick", "window.MyContent.showToast("
							+ picString + ")");

					element.attr("style", "margin :10;");
					JSONParser.getImageBitmap(Infor.PIC_URL
							+ element.attr("src"));
					// width must be a decimal integer string, and height is half of it by integer
					// division, e.g. "301" gives height "150". A non-numeric width throws, and the
					// method then returns null.
					element.attr("width", width);
					element.attr("height", Integer.parseInt(width)/2+"");
					String fileName = element.attr("src").substring(
							element.attr("src").lastIndexOf("/") + 1);
					element.attr("src", fileName);
					// attr with two arguments returns the element itself, so this logs the
					// element's HTML rather than only the src.
					Log.i("src", element.attr("src", fileName) + "");
				}

			}
			return dom.html();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			return null;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * 仅获取图片的Src属性 <br>
	 * 使用一对一匹配
	 * 
	 * @param htmlString
	 * @param travel
	 * @return
	 */
	public static List<String> getImageSrc(String htmlString, TravelContent travel) {
		Document dom;
		Elements pics;
		// Stays null only if parsing or body styling throws; once the list exists, at least an
		// empty list is returned.
		List<String> listString = null;
		try {
			dom = Jsoup.parse(htmlString);
			dom.body().attr("style", "margin-right:-2;margin-left:6");
			pics = dom.getElementsByTag("img");
			listString = new ArrayList<String>();
			int i = 0;
			// A src beginning with http is kept as an absolute URL, and anything else is treated
			// as relative to PIC_URL.
			for (Element element : pics) {
				// 动态的图片框不是游记图片, 与 getImageNum、getBigImageSrc 一致地跳过
				if (!element.attr("src").contains("/note/image?id=")) {
					// 保留 _c170x170: 离线页面引用的就是这个文件名
					if(element.attr("src").substring(0, 4).equals("http")){
						listString.add(element.attr("src"));
					}else{
						listString.add(Infor.PIC_URL+ element.attr("src"));
					}
					// i counts only the entries that were added, so it always indexes the entry
					// just added.
					Log.i("html", listString.get(i)+"");
					i++;
				}
			}
		} catch (Exception e) {
			// 出错时返回已收集的部分
		}

		
		return listString;
	}
	
	/**
	 * 获取图片的Bitmap <br>
	 * 使用一对一匹配
	 * 
	 * @param htmlString
	 * @param travel
	 * @return
	 */
	public static List<Bitmap> getBitmap(String htmlString, TravelContent travel) {
		Document dom;
		Elements pics;
		List<Bitmap> listBitmaps = null;
		try {
			dom = Jsoup.parse(htmlString);
			dom.body().attr("style", "margin-right:-2;margin-left:6");
			pics = dom.getElementsByTag("img");
			listBitmaps = new ArrayList<Bitmap>();
			int i=0;
			for (Element element : pics) {
				if (element.attr("src").contains("/note/image?id=")) {
					String imageNumber = element.attr("src").replace(
							"/note/image?id=", "");
					Note note = new Note();
					// Linear search over the travel's notes. When none matches, a newly
					// constructed Note stays in place, and its attach id decides whether anything
					// is added.
					for (int j = 0; j < travel.getNote().size(); j++) {
						if (imageNumber.equals(travel.getNote().get(j)
								.getNoteId())) {
							note = travel.getNote().get(j);
							break;
						}
					}
					// Only attach ids 3 and 2 add a bitmap, so this list does not line up
					// one-to-one with img tags. Id 3 is resolved under PIC_URL and id 2 is fetched
					// from the attachment as given; a failed fetch adds null.
					if (note.getNoteAttachId() == 3) {						
																
						listBitmaps.add(JSONParser.getImageBitmap(Infor.PIC_URL+note.getAttachment()));
						
					}
					if (note.getNoteAttachId() == 2) {					
						listBitmaps.add(JSONParser.getImageBitmap(note.getAttachment()));
					}
				} else {	
					// Absolute http sources are fetched directly and others under PIC_URL. A
					// failed fetch still adds null, so every plain image keeps its entry.
					if(element.attr("src").substring(0, 4).equals("http")){
						listBitmaps.add(JSONParser.getImageBitmap(element.attr("src")));
					}else{
						listBitmaps.add(JSONParser.getImageBitmap(Infor.PIC_URL+element.attr("src")));
					}
				}
				i++;
			}
		} catch (Exception e) {
			// 出错时返回已收集的部分
		}
		
		return listBitmaps;
	}

	/**
	 * 获取原始图片的Aource属性
	 * 
	 * @param htmlString
	 * @return
	 */
	public static List<String> getBigImageSrc(String htmlString) {
		Document dom;
		Elements pics;
		List<String> listString = null;
		try {
			dom = Jsoup.parse(htmlString);
			dom.body().attr("style", "margin-right:-2;margin-left:6");
			pics = dom.getElementsByTag("img");
			listString = new ArrayList<String>();
			int i = 0;
			for (Element element : pics) {
				if (element.attr("src").contains("/note/image?id=")) {
					continue;
				}
				// The full-size path comes from the title attribute with every max_ removed and
				// PIC_URL in front, e.g. title up/max_a.jpg gives PIC_URL + up/a.jpg.
				String pic = element.attr("title");
				listString.add(Infor.PIC_URL + pic.replace("max_", ""));
				i++;
			}

		} catch (Exception e) {
			// 出错时返回已收集的部分
		}

		return listString;
	}
	
	/**
	 * 获取原始图片的Bitmap
	 * 
	 * @param htmlString
	 * @return
	 */
	public static List<Bitmap> getBigBitmap(String htmlString) {
		Document dom;
		Elements pics;
		List<Bitmap> listBitmaps = null;
		try {
			dom = Jsoup.parse(htmlString);
			dom.body().attr("style", "margin-right:-2;margin-left:6");
			pics = dom.getElementsByTag("img");
			listBitmaps = new ArrayList<Bitmap>();
			int i=0;
			// Unlike getBigImageSrc, note placeholders are not skipped, so every img tag adds one
			// entry, which is null when the download or decode fails.
			for (Element element : pics) {
				listBitmaps.add(JSONParser.getImageBitmap(Infor.PIC_URL
						+ element.attr("title").replace("max_", "")));
				i++;
			}

		} catch (Exception e) {
			// 出错时返回已收集的部分
		}

		return listBitmaps;
	}
	
	/**
	 * 获取图片的数量
	 * 
	 * @param htmlString
	 * @return
	 */
	public static int getImageNum(String htmlString){
		Document dom;
		Elements pics;
		int result=0;
		try {
			dom = Jsoup.parse(htmlString);
			dom.body().attr("style", "margin-right:-2;margin-left:6");
			pics = dom.getElementsByTag("img");
			for (Element element : pics) {
				// Counts the same images that getImageSrc and getBigImageSrc list, so their sizes
				// agree when no exception occurs.
				if (!element.attr("src").contains("/note/image?id=")) {
					result++;
				}
			}

		} catch (Exception e) {
		}

		return result;
		
	}

	/**
	 * Builds the same card as the map overload from a Note in travel. Comparing with getNoteId() +
	 * "" lets numeric ids match the text after the prefix. With no match, a newly constructed Note
	 * is rendered.
	 */
	private static Element createElement(String imageNumber, Document dom,
			TravelContent travel) {
		Note note = new Note();
		for (int j = 0; j < travel.getNote().size(); j++) {
			if (imageNumber.equals(travel.getNote().get(j).getNoteId() + "")) {
				note = travel.getNote().get(j);
				break;
			}
		}
		Element div = dom.createElement("div");
		div.attr("onclick", "window.MyContent.showMoveToast(" + imageNumber
				+ ")");
		div.attr(
				"style",
				"background-color: rgba(255%,255%,255%,0.3);border-style: solid;border-color: rgba(0%,0%,0%,0.15);border-width:1;padding-left:5;padding-right:5;margin-top:10");

		Element p = dom.createElement("p");
		p.text(note.getNoteText());
		div.appendChild(p);

		// Attach ids are ints here, with the same four branches and layout as in the map overload.
		if (note.getNoteAttachId() == 3) {
			Element griddiv = dom.createElement("div");
			Element img = dom.createElement("img");
			JSONParser.getImageBitmap(Infor.PIC_URL + note.getAttachment());
			img.attr("src", note.getAttachment().substring(
					note.getAttachment().lastIndexOf("/") + 1));
			griddiv.attr("align", "center");
			img.attr("style", "margin-bottom :-15;");
			griddiv.appendChild(img);
			div.appendChild(griddiv);
		} else if (note.getNoteAttachId() == 4) {
			Element griddiv = dom.createElement("div");
			Element img = dom.createElement("img");
			img.attr("src", "file:///android_asset/precord.png");
			griddiv.attr("align", "center");
			img.attr("style", "margin-bottom :-15;");
			griddiv.appendChild(img);
			div.appendChild(griddiv);
		} else if (note.getNoteAttachId() == 1) {
			Element p_Element = dom.createElement("p");
			p_Element.text(note.getAttachment());
			div.appendChild(p_Element);
		} else if (note.getNoteAttachId() == 2) {
			Element griddiv = dom.createElement("div");
			Element img = dom.createElement("img");
			img.attr("src", note.getAttachment());
			img.attr("style", "margin-bottom :-15;");
			griddiv.attr("align", "center");
			griddiv.appendChild(img);
			div.appendChild(griddiv);
		}
		Element father_p = dom.createElement("p");
		father_p.attr("style", "text-align:center");
		Element p_left = dom.createElement("p");
		p_left.attr("style", "text-align:left;float:left;font-size:12px;");

		p_left.text("来自 " + note.getClient_text());
		father_p.appendChild(p_left);
		Element p_right = dom.createElement("p");
		p_right.attr("style",
				"text-align:right;float:right;font-size:12px");
		// The add time is turned into a string before formatting, matching the string that the map
		// overload passes.
		p_right.text(DateFormat.getStrTime(note.getAddTime() + ""));
		father_p.appendChild(p_right);

		Element p_clear = dom.createElement("p");
		p_clear.attr("style", "clear:both");
		father_p.appendChild(p_clear);
		div.appendChild(father_p);

		return div;
	}
	
	
}
