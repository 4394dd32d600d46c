/*
 * Adds no members to BaseProvider, only another abstract level beneath it.
 */
package com.prinono.callfree.dao.providers;

public abstract class ExtendedProvider extends BaseProvider {

}
