/*
 * One sleep-quality choice, as a key and its value.
 */
package com.obvifen.model;

/**
 * 睡眠质量选项.
 */
public class SleepQuality {
    public String key;
    public String value;
}
