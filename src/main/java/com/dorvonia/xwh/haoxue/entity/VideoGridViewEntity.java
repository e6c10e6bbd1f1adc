/*
 * Two mutable flags for one grid item, isdowned and isplayed, both set in the constructor.
 */
package com.dorvonia.xwh.haoxue.entity;

public class VideoGridViewEntity {
	private boolean isdowned;
	private boolean isplayed;

	public VideoGridViewEntity(boolean isdowned, boolean isplayed) {
		super();
		this.isdowned = isdowned;
		this.isplayed = isplayed;
	}

	/**
	 * Accessor names add is before the field name, giving isIsdowned and isIsplayed.
	 */
	public boolean isIsdowned() {
		return isdowned;
	}

	public void setIsdowned(boolean isdowned) {
		this.isdowned = isdowned;
	}

	public boolean isIsplayed() {
		return isplayed;
	}

	public void setIsplayed(boolean isplayed) {
		this.isplayed = isplayed;
	}

}
