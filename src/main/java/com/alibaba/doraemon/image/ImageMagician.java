package com.alibaba.doraemon.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.alibaba.doraemon.HealthSender;

/**
 * @Description: 负责图片缓存，加载，清理等
 */

public interface ImageMagician {
	/**
	 * Artifact name for the image service. It is a fixed string constant, so every class that
	 * refers to it uses the same name.
	 */
	public static final String IMAGE_ARTIFACT = "IMAGE";

	/**
	 * 注册一个Listener，用以监控图片请求情况
	 * @param ctx ctx为需要监控的view的context
	 * @param listener 需要注册的listener
	 */
	public abstract void setRequestListener(Context ctx, RequestListener listener);

	/**
	 * 设置一个url解析器，用户可以根据view和url信息来自定义url id
	 * @param ctx ctx为需要监控的view的context
	 * @param parser 需要注册的解析器
	 */
	public abstract void setUrlParser(Context ctx, UrlParser parser);

	/**
	 * 设置一个解码器 ， 用户自定义bitmap的解码 ， 即 bytes 装载到 bitmap
	 * @param ctx ctx为需要监控的view的context
	 * @param decoder 需要注册的解码器
	 */
	public abstract void setDecoder(Context ctx, ImageDecoder decoder);

	/**
	 * 设置Drawable到图片
	 */
	public abstract void setImageDrawable(ImageView imageView, String url, AbsListView listView);

	/**
	 * 设置背景
	 */
	public abstract void setImageBackground(View view, String url, AbsListView listView);

	/**
	 * 获取指定view的磁盘缓存
	 */
	public abstract byte[] getImageDiskCache(View view, String url);

	/**
	 * 预先下载图片
	 */
	public abstract void preDownloadImage(View view, String url);

	/**
	 * 删除指定url的磁盘缓存
	 */
	public abstract void removeImageDiskCache(View view, String url);


	/**
	 * fastscroll setting
	 */
	public abstract void setFastScrollEnabled(AbsListView list, boolean enabled);

	/**
	 * 清除缓存
	 */
	public abstract void clearMemoryCache();

	/**
	 * 收集内存信息
	 */
	public abstract String collectMemInfo();

	/**
	 * 注册
	 */
	public abstract void registerReport(HealthSender sender);

	/**
	 * 反注册
	 */
	public abstract void unregisterReport(HealthSender sender);

    /**
     * 填充Image的缓存
     */
    public abstract void fillImage2Cache(Bitmap bitmap, byte[] data, String url, String type);

}
