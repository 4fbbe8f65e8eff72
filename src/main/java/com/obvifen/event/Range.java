package com.obvifen.event;

/**
 * 结束测量 (close-measure event): stop the running real-time test.
 */
public class Range {
}
