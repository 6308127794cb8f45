/*
 * Each constant names one media table column and carries its SQL type declaration, which
 * getColumnType returns; favorite is stored as text and defaults to the string 'false'.
 */
package com.lanrovia.database;

public enum MediaColumn {
    date("TEXT"),
    path("TEXT"),
    albumTitle("TEXT"),
    albumPath("TEXT"),
    id("TEXT"),
    height("INTEGER"),
    width("INTEGER"),
    duration("INTEGER"),
    size("INTEGER"),
    latitude("REAL"),
    longitude("REAL"),
    mimeType("TEXT"),
    title("TEXT"),
	favorite("TEXT DEFAULT 'false'"),
    tags("TEXT"),
    location("TEXT");

	private final String columnType;


    MediaColumn(String columnType) {
		this.columnType = columnType;
	}

	public String getColumnType() {
		return columnType;
	}

}
