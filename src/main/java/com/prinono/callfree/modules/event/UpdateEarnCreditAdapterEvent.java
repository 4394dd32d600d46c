package com.prinono.callfree.modules.event;

/**
 * The earn-credit list needs redrawing.
 */
public class UpdateEarnCreditAdapterEvent {
}
