/*
 * Converts an RSS stream into a JSONArray of objects holding title, link and img_url. parse
 * prepares a pull parser and then hands off to readFeed or readFeed2, chosen by the constructor
 * flag, which decides whether the image comes from the content:encoded element or the description
 * element. Both walkers collect title, link and image values across start tags and emit one object
 * once all three are present, then reset them. The input stream is closed whether parsing succeeds
 * or throws.
 */
package com.miletec.carcloud.utils;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssParser {

	/* namespace, not used */
	private final String ns = null;
	/**
	 * True, as set by the no-argument constructor, selects readFeed and content:encoded; false
	 * selects readFeed2 and description.
	 */
	private boolean useContentEncode;
	
	public RssParser() {
		useContentEncode = true;
	}
	
	public RssParser(boolean encode) {
		useContentEncode = encode;
	}
	
	public JSONArray parse(InputStream in) throws XmlPullParserException, IOException, JSONException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, "content:encoded" is reported as a plain name
			// including its prefix, which is the exact text readFeed and readImageUrl compare
			// against.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Moves to the root element; readFeed then requires it to be "rss" or throws
			// XmlPullParserException.
			parser.nextTag();
			
			if ( this.useContentEncode ) {
				return readFeed(parser);
			} else {
				return readFeed2(parser);
			}			
		} finally {
			in.close();
		}				
	}	
	
	private JSONArray readFeed(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
		JSONArray json = new JSONArray();
		parser.require(XmlPullParser.START_TAG, ns, "rss");
		
		String title = null;
		String link = null;
		String img_url = null;
		boolean exist_img_url = false;
		
		// Every start tag at any depth is checked, so channel-level title and link fill the slots
		// too; later ones overwrite them, so each item takes the last title and link seen before
		// its image element.
		while(parser.next() != XmlPullParser.END_DOCUMENT) {
			if(parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			
			String name = parser.getName();
			
			if ( name.equals("title") ) {
				title = readTitle(parser);
			} else if ( name.equals("link") ) {
				link = readLink(parser);
			} else if ( name.equals("content:encoded") ) {
				img_url = readImageUrl(parser);
				exist_img_url = true;
			}
			
			// The flag is tested instead of img_url because readImageUrl returns "" when there is
			// no img tag, so an item without an image is still emitted with an empty img_url.
			if(title != null && link != null && exist_img_url) {
				JSONObject raw = new JSONObject();
				
				raw.put("title", title);
				raw.put("link", link);
				raw.put("img_url", img_url);
				
				json.put(raw);
				title = null;
				link = null;
				img_url = null;
				exist_img_url = false;
			}
		}
		
		return json;
	}

	/**
	 * Same accumulation and reset as readFeed; only the image source element differs.
	 */
	private JSONArray readFeed2(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
		JSONArray json = new JSONArray();
		parser.require(XmlPullParser.START_TAG, ns, "rss");
		
		String title = null;
		String link = null;
		String img_url = null;
		boolean exist_img_url = false;
		
		while(parser.next() != XmlPullParser.END_DOCUMENT) {
			if(parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			
			String name = parser.getName();
			
			if ( name.equals("title") ) {
				title = readTitle(parser);
			} else if ( name.equals("link") ) {
				link = readLink(parser);
			} else if ( name.equals("description") ) {
				img_url = readImageUrl2(parser);
				exist_img_url = true;
			}
			
			if(title != null && link != null && exist_img_url) {
				JSONObject raw = new JSONObject();
				
				raw.put("title", title);
				raw.put("link", link);
				raw.put("img_url", img_url);
				
				json.put(raw);
				title = null;
				link = null;
				img_url = null;
				exist_img_url = false;
			}
		}
		
		return json;
	}
	
	private String readLink(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "link");
		String link = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "link");
		return link;
	}
	
	private String readTitle(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "title");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "title");
		return title;
	} 
	
	/**
	 * Worked example: content <p><img src="a.jpg"> is cut at "<img ", then after the first ">",
	 * then 5 characters past "src=" to give a.jpg">; no single quote is found, so it ends at the
	 * double quote, giving a.jpg.
	 */
	private String readImageUrl(XmlPullParser parser) throws XmlPullParserException, IOException {
		String img_url = "";
		parser.require(XmlPullParser.START_TAG, ns, "content:encoded");		
		String content = readText(parser);		
		parser.require(XmlPullParser.END_TAG, ns, "content:encoded");
		
		if ( content.contains("<img ") ) {
			img_url = content.substring( content.indexOf("<img ") );
			img_url = img_url.substring(0, img_url.indexOf(">") + 1);
			
			img_url = img_url.substring( img_url.indexOf("src=") + 5 );
			
			// A single quote is searched first and a double quote only when none exists.
			int tmp_index = img_url.indexOf( "'" );
			if ( tmp_index == -1 ) {
				tmp_index = img_url.indexOf( "\"" );
			}
			img_url = img_url.substring(0, tmp_index);
		}
		return img_url;
	}
	
	/**
	 * Same extraction as readImageUrl, applied to the description element's text.
	 */
	private String readImageUrl2(XmlPullParser parser) throws XmlPullParserException, IOException {
		String img_url = "";
		parser.require(XmlPullParser.START_TAG, ns, "description");		
		String content = readText(parser);		
		parser.require(XmlPullParser.END_TAG, ns, "description");
		
		if ( content.contains("<img ") ) {
			img_url = content.substring( content.indexOf("<img ") );
			img_url = img_url.substring(0, img_url.indexOf(">") + 1);
			
			img_url = img_url.substring( img_url.indexOf("src=") + 5 );
			
			int tmp_index = img_url.indexOf( "'" );
			if ( tmp_index == -1 ) {
				tmp_index = img_url.indexOf( "\"" );
			}
			img_url = img_url.substring(0, tmp_index);
		}
		return img_url;
	}	
	
	/**
	 * Returns the text of a simple element and leaves the parser on its end tag; for an empty
	 * element next() already lands on the end tag and "" is returned.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		
		if( parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}	
}
