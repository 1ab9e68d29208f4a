/*
 * Holds the score filled by XmlResultParser; it stays 0 when parsing fails.
 */
package com.iflytek.ise.result;

/**
 * 评测结果：XmlResultParser 从评测结果 XML 中解析出的总分（0–5）
 */
public class Result {
    public float total_score;
}
