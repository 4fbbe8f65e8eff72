package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's Poi (not served by any registry). The stand-in client
 * knows no points of interest, so none is ever made.
 */
public class Poi {

    private String name;

    public String getName() {
        return name;
    }
}
