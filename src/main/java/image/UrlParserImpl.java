/*
 * Uses the original URL itself as the key, ignoring the view.
 */
package image;

import android.view.View;

import com.alibaba.doraemon.image.UrlParser;

public class UrlParserImpl implements UrlParser {

	@Override
	public String url2Key(View view, String originUrl) {
		return originUrl;
	}
}
