/*
 * Loads an emoticon table once from the app's assets. The constructor parses face_configure.xml in
 * the taodoll folder and handles each item element whose first attribute is string and second is
 * file. It loads that image, appends it to mfaceList, and maps the text to its list index in
 * mfaceMap. Faces are then fetched by position or by text, and getFaceFile gives the asset path of
 * an image.
 */
package com.alrotro.common_utils;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * 	读取指定目录下的配置文件配置.
 *
 */
public class FaceMapLoader {
	private static final String FACEDIR = "taodoll"; //表情配置文件存放的目录, 在Assets下面.
	private static final String CONFIGURE_NAME = "face_configure.xml";
	
	
	public static class FaceItem {

		public Drawable drawable;
		
		public String text;
		
		public String file;
		
		public FaceItem(Drawable drawable, String text, String file) {
			this.drawable = drawable;
			this.text = text;
			this.file = file;
		}
	}
	
	private static FaceMapLoader sinstance = null;
	
	/**
	 * Lazy and unsynchronized; the first call reads assets through GlobalConfigure, so the
	 * Application must already be created.
	 */
	public static FaceMapLoader getInstance() {
		if (sinstance == null)
			sinstance = new FaceMapLoader(FACEDIR);
		
		return sinstance;		
	}
	
	private HashMap<String, Integer> mfaceMap = null;
	private ArrayList<FaceItem> mfaceList = null;
	
	/**
	 * Count of distinct texts in mfaceMap. It equals the list length only when every text is
	 * unique, and the index getters accept only 0 to msize - 1.
	 */
	private int msize;
	
	private String mfaceDir;

	private FaceMapLoader(String faceDir) {
		mfaceDir = faceDir;
		mfaceMap = new HashMap<String, Integer>();
		mfaceList = new ArrayList<FaceItem>();

		loadConfigure();
	}

	public int size() {
		return msize;
	}
	
	public FaceItem getFaceItem(int index) {
		if ( index < 0 || index >= msize ) return null;
		
		return mfaceList.get(index);
	}

	public Drawable getFace(int index) {
		Drawable d = null;

		if ( index < 0 || index >= msize ) return null;
		
		d = mfaceList.get(index).drawable;

		return d;
	}

	public Drawable getFace(String s) {
		Drawable d = null;

		Integer pos = mfaceMap.get(s);
		if ( pos == null ) {
			d = null; // NOT FOUND.
		} else {
			d = mfaceList.get(pos).drawable;
		}

		return d;
	}
	
	public String getFaceFile(String s) {
		String f = null;

		Integer pos = mfaceMap.get(s);
		if ( pos == null ) {
			f = null; // NOT FOUND.
		} else {
			f = FACEDIR + "/" + mfaceList.get(pos).file;
		}

		return f;
	}	
	

	private Drawable loadFace(String file) {
		Drawable d = null;

		if (file != null) {
			InputStream inputStream = null;
			try {
				AssetManager manager = GlobalConfigure.getInstance()
						.getAssets();
				// Any failure to open or decode yields null, which makes loadConfigure skip the
				// item.
				inputStream = manager.open(mfaceDir + "/" + file);
				d = Drawable.createFromStream(inputStream, null);
			} catch (Exception e) {
				// cancel
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return d;
	}

	private void loadConfigure() {

		String filePath = mfaceDir + "/" + CONFIGURE_NAME;
		
		InputStream in = null;
		try {
			in = GlobalConfigure.getInstance().getAssets()
					.open(filePath);

			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(in, "UTF-8");

			int eventType = xpp.getEventType(); // 判断文档是否读完
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {

					if (xpp.getName().equals("item")) {
						String str = null;
						String file = null;

						// Attributes are read by position, so an item written as file then string
						// is skipped because neither name matches its slot.
						String name = xpp.getAttributeName(0);
						if (name.equals("string")) {
							str = xpp.getAttributeValue(0);
						}

						name = xpp.getAttributeName(1);
						if (name.equals("file"))
							file = xpp.getAttributeValue(1);

						if (str != null && file != null) {
							Drawable d = loadFace(file);

							// Items whose image fails are dropped before insertion, so list
							// indexes stay contiguous. A repeated text is added to the list again,
							// and the map then points at the newer index.
							if (d != null) {
								mfaceList.add(new FaceItem(d, str, file));
								mfaceMap.put(str, mfaceList.size() - 1); // insert
																		// index
							}

						}
					}
				}
					break;
				case XmlPullParser.END_TAG: {
				}
					break;
				default: {
				} // TEXT. 其他的可以全部丢弃.
				}
				eventType = xpp.next();

			}

		} catch (Exception e) {

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

		// This line also runs after a parse error, so a broken file keeps the faces read before
		// the error.
		msize = mfaceMap.size();
	}

}
