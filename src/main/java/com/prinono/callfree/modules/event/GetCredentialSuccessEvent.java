package com.prinono.callfree.modules.event;

/**
 * The voice credential (token) was fetched.
 */
public class GetCredentialSuccessEvent {
}
