package com.obvifen.model;

import java.util.List;

/**
 * 睡眠呼吸暂停分析结果: begin and end of each period in seconds from the record's timebegin,
 * paired by index. Filled by Gson (keys beginPos, endPos).
 */
public class OSAModel {
    private List<Integer> beginPos;
    private List<Integer> endPos;

    public List<Integer> getBeginPos() {
        return beginPos;
    }

    public List<Integer> getEndPos() {
        return endPos;
    }
}
