/*
 * Holds two strings: time_point and content.
 */
package com.prinono.callfree.modules.entity;

public class RemoteBCData {
    public String time_point;
    public String content;
}
