package com.alrotro.user_post;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A forum of the site, as the post page picks it.
 */
public class PageInfo implements Parcelable {
	public String pageID;
	public String pageName;
	public long pageTodayPost;
	public long pageTotalPost;

	public PageInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pageID);
		dest.writeString(pageName);
		dest.writeLong(pageTodayPost);
		dest.writeLong(pageTotalPost);
	}

	public static final Parcelable.Creator<PageInfo> CREATOR = new Parcelable.Creator<PageInfo>() {
		@Override
		public PageInfo createFromParcel(Parcel source) {
			PageInfo pi = new PageInfo();
			pi.pageID = source.readString();
			pi.pageName = source.readString();
			pi.pageTodayPost = source.readLong();
			pi.pageTotalPost = source.readLong();
			return pi;
		}

		@Override
		public PageInfo[] newArray(int size) {
			return new PageInfo[size];
		}
	};
}
