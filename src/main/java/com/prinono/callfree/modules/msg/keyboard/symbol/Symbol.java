/*
 * Plain holder for one symbol page: a name and its list of symbol strings, filled by Gson.
 */
package com.prinono.callfree.modules.msg.keyboard.symbol;

import java.util.ArrayList;

public class Symbol {
    public String name;
    public ArrayList<String> contents = new ArrayList<String>();
}
