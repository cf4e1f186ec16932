/*
 * Holds one repeated list block found while copying a template: the template rows of its start and
 * end markers, how many items it repeated for, and a running item total across objects.
 */
package com.quamevia.tools.exporter;

public class ModelTool{
	private int startRow = 0;
	private int endRow = 0;
	private int size = 0;
	private int sizeAll = 0;

	public int getSize() {
		return size;
	}

	public int getSizeAll() {
		return sizeAll;
	}

	public void setSizeAll(int sizeAll) {
		this.sizeAll = sizeAll;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getEndRow() {
		return endRow;
	}

	public ModelTool(int startRow,int endRow,int size,int sizeAll) {
		this.size = size;//size 指:total Record counts
		this.sizeAll = sizeAll;
		this.startRow = startRow;
		this.endRow = endRow;
	}
}
