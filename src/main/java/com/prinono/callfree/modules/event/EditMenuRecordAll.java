package com.prinono.callfree.modules.event;

/**
 * The edit menu of the all-records page was used.
 */
public class EditMenuRecordAll {
}
