/*
 * One channel, identified by id, owning its list of publisher entities.
 */
package com.prinono.callfree.modules.entity;

import java.util.List;

public class NativePolicyChannelEntity {

    public String id;
    public List<NativePolicyPublisherEntity> entities;
}
