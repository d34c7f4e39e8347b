/*
 * Keeps a static registry that maps names to ArtifactFetcher instances and hands out their
 * artifacts. init must run first: it keeps the application context and reads the app's manifest
 * meta-data, where each key has the form name:fetcherClass and its value is an optional
 * semicolon-separated list of dependency names. Components are built by reflection, dependencies
 * first, then initialised and registered. The public static methods are synchronized, so
 * registration and lookup share the map under one lock.
 */
package com.alibaba.doraemon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 应用Artifact 管理类
 */

public class Doraemon {


	public static final int version = 1;

    public static final String build_version = "1.4.0";

	/**
	 * Registering a second fetcher under the same name replaces the first one.
	 */
	private static final Map<String, ArtifactFetcher> sArtifacts = new HashMap<>();

	public static Context sContext;

	private static boolean sIsDebug = false;

	public static synchronized void setDebugMode(boolean debug){
		sIsDebug = debug;
	}

	public static synchronized boolean getDebugMode(){
		return sIsDebug;
	}


	public static synchronized void registerArtifactFetcher(String name, ArtifactFetcher fetcher) {
		if(fetcher != null) {
			sArtifacts.put(name, fetcher);
		}
	}

	public static synchronized Object getArtifact(String name) {
		if (sContext == null) {
			throw new RuntimeException("please call Doraemon init method first");
		}

		ArtifactFetcher fetcher = sArtifacts.get(name);
		if (fetcher != null) {
			return fetcher.getArtifact();
		}
		return null;
	}

	public static synchronized void init(Context ctx) {
		if (ctx == null) {
			throw new NullPointerException("use null to init doraemon");
		}

		// Only the first init has any effect; later calls keep the existing context and register
		// nothing.
		if (sContext == null) {
			sContext = ctx.getApplicationContext();

			try {
				ApplicationInfo ai = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(),
                        PackageManager.GET_META_DATA|PackageManager.GET_SHARED_LIBRARY_FILES);
				// An app with no meta-data registers no components, but the context is already
				// set, so getArtifact works and returns null.
				if (ai.metaData == null) {
					return;
				}
				Set<String> keys = ai.metaData.keySet();

				Map<String, MetaData> allMetaDatas = new HashMap<>(30);
				for (String key : keys) {
					String[] parts = key.split(":");
					// A key is used only if split(":") yields exactly two parts, the name part is
					// non-empty, and the class part contains the package string. For example,
					// IMAGE:com.alibaba.doraemon.impl.image.ImageMagicianFetcher registers the
					// name IMAGE.
					if (null == parts || parts.length != 2 || parts[0].length() <= 0 || !parts[1].contains
                            ("com.alibaba.doraemon")) {
						continue;
					} else {
						MetaData metaData = allMetaDatas.get(parts[0]);
						// Only the first key seen for a given name is kept. keySet order is
						// unspecified, so which duplicate wins is not fixed.
						if (null == metaData) {
							metaData = new MetaData();
							metaData.mName = parts[0];
							metaData.mFetcher = parts[1];

							String dependency = ai.metaData.getString(key);
							if (!TextUtils.isEmpty(dependency)) {
								metaData.mDependencys = dependency.split(";");
							}
							allMetaDatas.put(metaData.mName, metaData);
						}
					}
				}

				// Each component is visited once here; initComponent pulls in its dependencies
				// first, and mIsReg stops a component being built twice.
				for (MetaData component : allMetaDatas.values()) {
					initComponent(component, allMetaDatas);
				}

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public static Context getContext() {
		return sContext;
	}

	static class MetaData {
		public String mName;
		public String[] mDependencys;
		public String mFetcher;
		public boolean mIsReg = false;
	}

	/**
	 * A dependency name with no matching meta-data entry throws a RuntimeException that propagates
	 * out of init. Reflection failures are only printed, and the component stays unregistered with
	 * mIsReg false.
	 */
	private static void initComponent(MetaData component, Map<String, MetaData> allComponent) {
		if (!component.mIsReg) {
			try {
				if (null != component.mDependencys && component.mDependencys.length != 0) {
					for (String name : component.mDependencys) {
						MetaData dependency = allComponent.get(name);
						if (null == dependency) {
							DoraemonLog.d("Doraemon", "can't found " + component.mName + "'s dependency: " + name);
							throw new RuntimeException("can't found " + component.mName + "'s dependency: " + name);
						}
						if(!dependency.mIsReg){
							initComponent(dependency, allComponent);
						}
					}
				}

				Class clz = Class.forName(component.mFetcher);
				ArtifactFetcher fetcher = (ArtifactFetcher) clz.newInstance();
				// The fetcher is initialised with the application context before it is registered.
				fetcher.init(sContext);
				registerArtifactFetcher(component.mName, fetcher);
				component.mIsReg = true;
				DoraemonLog.d("Doraemon", component.mName + " init success !");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

}
