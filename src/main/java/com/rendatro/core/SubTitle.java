/*
 * Holds a subtitle's URL, language name and subtitle name.
 */
package com.rendatro.core;

public class SubTitle {

    public String url;
    public String langName;
    public String subName;
}
