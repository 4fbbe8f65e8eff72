package com.umeng.socialize.shareboard;

/**
 * Stand-in for Umeng share's SnsPlatform (not served by any registry): the board item handed to
 * ShareBoardlistener; callers only receive it.
 */
public class SnsPlatform {
}
