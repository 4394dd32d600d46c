/*
 * An abstract class with no fields or methods, usable only as a supertype.
 */
package com.prinono.callfree.dao.providers;

public abstract class BaseProvider {
}
