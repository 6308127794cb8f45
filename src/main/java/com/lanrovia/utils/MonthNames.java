/*
 * Two fixed tables of twelve month names, read by a Calendar.MONTH index from 0 to 11; any other
 * index throws ArrayIndexOutOfBoundsException.
 */
package com.lanrovia.utils;

/**
 * Month names indexed by Calendar.MONTH (0 is January). SHORT builds the visible month heading,
 * e.g. "Jan 2018". LONG builds the heading's sort key, e.g. "2018 01 January": each starts with
 * its two-digit month number, so the keys sort as text in time order.
 */
public final class MonthNames {
    public static final String[] SHORT = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
            "Oct", "Nov", "Dec"};

    /**
     * The zero-padded number prefix is what makes the text order match the time order: "10
     * October" sorts after "09 September" only because of the leading zero.
     */
    public static final String[] LONG = {"01 January", "02 February", "03 March", "04 April", "05 May",
            "06 June", "07 July", "08 August", "09 September", "10 October", "11 November", "12 December"};
}
