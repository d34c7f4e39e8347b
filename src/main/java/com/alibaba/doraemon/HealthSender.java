package com.alibaba.doraemon;

public interface HealthSender {
	/**
	 * Passed as healthType to report. Callers use these constants so that report types do not
	 * clash or overwrite each other.
	 */
	public final static int HEALTH_TYPE_OOM = 0x100;
	public final static int HEALTH_TYPE_UNKNOW = 0;

	/**
	 * @param healthType 健康监控的类型，避免重复和覆盖，需要填写常亮
	 * @param content 报错内容
	 */
	public void report(int healthType, String content);
}
