/*
 * Walks the evaluation XML with a pull parser and reads total_score from the first start tag that
 * follows the rec_paper start tag, then stops. Any parse or number error is logged, and the Result
 * is returned with its score still 0.
 */
package com.example.be.util;

import android.util.Log;
import android.util.Xml;

import com.iflytek.ise.result.Result;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * 解析评测结果 XML：总分取 rec_paper 下第一个元素的 total_score 属性
 */
public class XmlResultParser {

    public Result parse(String xml) {
        Result result = new Result();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(xml));
            boolean inPaper = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Only the start tag right after rec_paper is read; if it lacks total_score,
                    // parsing still stops and the score stays 0.
                    if (inPaper) {
                        String score = parser.getAttributeValue(null, "total_score");
                        if (score != null) {
                            result.total_score = Float.parseFloat(score);
                        }
                        break;
                    }
                    // Reassigned on every start tag, so only a tag immediately following rec_paper
                    // is read. For example, <rec_paper><read_chapter total_score="4.2"> gives 4.2.
                    inPaper = "rec_paper".equals(parser.getName());
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            Log.e("XmlResultParser", "bad evaluation result", e);
        }
        return result;
    }
}
