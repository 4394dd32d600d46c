/*
 * Four int values named like the publisher flags, each defaulting to 120.
 */
package com.prinono.callfree.modules.entity;

public class NativePolicyScreenEntity {

    public int gp=120;
    public int ad=120;
    public int app=120;
    public int thr=120;

}
