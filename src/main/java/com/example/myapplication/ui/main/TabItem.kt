/*
 * Defines the seven main-page tabs in a fixed order, each carrying its Chinese title string.
 */
package com.example.myapplication.ui.main

/**
 * 主頁面標籤項枚舉
 */
enum class TabItem(val title: String) {
    HOME("首頁"),
    COURSES("課程"),
    EVENTS("活動"),
    TUTORIAL_VIDEOS("教學視頻"),
    MY_VIDEOS("我的視頻"),
    GIFT_CENTER("禮品中心"),
    COMMUNITY_CENTER("交流中心")
}
