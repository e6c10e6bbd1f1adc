/*
 * Two mutable flags for one grid item, isSelected and isDowned, both set in the constructor.
 */
package com.dorvonia.xwh.haoxue.entity;

public class DownVideoGridViewEntity {

	private boolean isSelected;
	private boolean isDowned;

	public DownVideoGridViewEntity(boolean isSelected, boolean isDowned) {
		super();
		this.isSelected = isSelected;
		this.isDowned = isDowned;
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * The field keeps its is prefix while the accessors drop it: isSelected and setSelected.
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isDowned() {
		return isDowned;
	}

	public void setDowned(boolean isDowned) {
		this.isDowned = isDowned;
	}

}
