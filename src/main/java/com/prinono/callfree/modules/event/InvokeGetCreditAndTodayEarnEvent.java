package com.prinono.callfree.modules.event;

/**
 * Asks for the credit balance and today's earnings to be fetched again.
 */
public class InvokeGetCreditAndTodayEarnEvent {
}
