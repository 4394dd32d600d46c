/*
 * Publisher policy with a demand string defaulting to empty and four flags defaulting to true.
 */
package com.prinono.callfree.modules.entity;

public class NativePolicyPublisherEntity {


    public String demand="";
    public boolean gp=true;
    public boolean ad=true;
    public boolean app=true;
    public boolean thr=true;

}
