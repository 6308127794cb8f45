/*
 * Enumerates four album list modes: tags, albums, nested and none.
 */
package com.lanrovia.albumlist;

public enum AlbumListMode {
	TAGS,
	ALBUMS,
	NESTED,
	NONE
}
