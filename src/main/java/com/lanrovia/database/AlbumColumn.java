/*
 * Each constant names one album table column and carries its SQL type declaration, including any
 * DEFAULT clause, which getColumnType returns for building that column.
 */
package com.lanrovia.database;

public enum AlbumColumn {
	title("TEXT"),
	path("TEXT"),
	coverPath("TEXT"),
	coverWidth("INTEGER"),
	coverHeight("INTEGER"),
	coverSize("INTEGER"),
	latestDate("TEXT"),
    mediaCount("TEXT"),
    tags("TEXT"),
    hiddenFolder("TEXT DEFAULT 'false'"),
    nomediaFolder("TEXT DEFAULT 'false'"),
	sortOption("INTEGER");

	private final String columnType;

	AlbumColumn(String columnType) {
		this.columnType = columnType;
	}

	public String getColumnType() {
		return columnType;
	}
}
