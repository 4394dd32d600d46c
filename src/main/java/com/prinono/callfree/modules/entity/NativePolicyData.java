/*
 * Wraps a list of native policy entities.
 */
package com.prinono.callfree.modules.entity;

import java.util.List;

public class NativePolicyData {
    public List<NativePolicyEntity> entities;

}
