/*
 * Saves responses into the cache registered under "IMAGECACHE" and rebuilds them from it, keyed by
 * the request's cache key. onSaveData stores the body bytes as the entry data and a JSON form of
 * the response headers as its description, with Content-Type added from a request tag. onReadData
 * reads the same key and wraps the entry in CachedResponse. CachedResponse parses that JSON back
 * into headers and always reports success with status 200.
 */
package image;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用 IMAGECACHE 做缓存
 *
 */
public class ImageCacheClient implements CacheClient {
	@Override
	public boolean onSaveData(Response response, Request request) {
		if (response.getResponseBody() != null) {
			Cache cache = (Cache) Doraemon.getArtifact("IMAGECACHE");
			String key = request.getCacheKey();

			byte[] bytes = response.getResponseBody() == null ? null : response.getResponseBody().toBytes();

			Map<String, String> header = response.getResponseHeaders();
			// A response without headers still gets a map, so the content type can be stored.
			if (header == null) {
				header = new HashMap<String, String>();
			}

			// the request tag with this id holds the content type
			header.put("Content-Type", (String) request.getTag(537920277));

			byte[] content = CommonUtils.map2JSONString(header).getBytes();

			// The entry is written only when both the body and the serialized headers are
			// non-empty; otherwise nothing is stored and false is returned.
			if (bytes != null && content != null) {
				if (bytes.length > 0 && content.length > 0) {
					cache.write(key, bytes, content);
					return true;
				}
			}

			return false;
		}

		return false;
	}

	@Override
	public Response onReadData(Request request) {
		Cache cache = (Cache) Doraemon.getArtifact("IMAGECACHE");
		CacheEntity entity = cache.read(request.getCacheKey());
		// A miss returns null. The description bytes are decoded with the platform default
		// charset, the same charset getBytes() used when saving.
		return entity == null ? null : new CachedResponse(entity.getCacheData(), new String(entity.getCacheDescription()));
	}

	class CachedResponse implements Response {
		private byte[] body;
		private Map<String, String> headers = null;

		@Override
		public RequestInputStream getResponseBody() {
			// Each call goes through fromBytes again over the stored body array rather than
			// keeping one stream.
			return toInputStream();
		}

		public CachedResponse(byte[] body, String headerJson) {
			this.body = body;
			headers = CommonUtils.json2Map(headerJson);
		}

		@Override
		public boolean isSuccess() {
			return true;
		}

		@Override
		public int getStatusCode() {
			return 200;
		}

		@Override
		public Map<String, String> getResponseHeaders() {
			return headers;
		}

		/*
		 * Returns the cached value of the header with the given key.
		 */
		@Override
		public String getResponseHeader(String key) {
			return headers.get(key);
		}

		public OutInputStream toInputStream() {
			return OutInputStream.fromBytes(body);
		}

		@Override
		public String getErrorDescription() {
			return null;
		}
	}
}
