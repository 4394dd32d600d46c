/*
 * Server reply holding a result flag and a list of contact strings.
 */
package com.prinono.callfree.modules.entity;

import java.util.ArrayList;

public class ContactServerInfo {

    public ArrayList<String> contact_list;
    public boolean result;
}
