/*
 * Holds an int bofangcishu and a long yanzhengshijian, both set by the only constructor and
 * changeable through plain setters with no checks.
 */
package com.dorvonia.xwh.haoxue.entity;

public class ClassVerification {

	private int bofangcishu;
	/**
	 * A long, so values beyond the int range fit.
	 */
	private long yanzhengshijian;

	public ClassVerification(int bofangcishu, long yanzhengshijian) {
		this.bofangcishu = bofangcishu;
		this.yanzhengshijian = yanzhengshijian;
	}

	public int getBofangcishu() {
		return bofangcishu;
	}

	public void setBofangcishu(int bofangcishu) {
		this.bofangcishu = bofangcishu;
	}

	public long getYanzhengshijian() {
		return yanzhengshijian;
	}

	public void setYanzhengshijian(long yanzhengshijian) {
		this.yanzhengshijian = yanzhengshijian;
	}
}
