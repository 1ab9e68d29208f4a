/*
 * LitePal-mapped row holding one speaking score, looked up by book, class and item ids.
 */
package com.example.be.domain;

import org.litepal.crud.DataSupport;

//口语评测分数（本地数据库表SpeakBean）
public class SpeakBean extends DataSupport {

    private String bookname;
    private String classid;
    private String speakItemid;
    private String score;

    public String getScore() {
        return score;
    }
}
