/*
 * Wraps TutorialsItem, which holds one tutorial's title and redirect URL.
 */
package com.obvifen.model;

/**
 * 使用教程.
 */
public class Tutorials {

    public static class TutorialsItem {
        public String title;
        public String redirectUrl;
    }
}
