/*
 * Top of a channel policy tree: a list of channel entities.
 */
package com.prinono.callfree.modules.entity;

import java.util.List;

public class NativePolicyChannelData {

    public List<NativePolicyChannelEntity> entities;

}
