/*
 * Empty event posted on the default EventBus after fetched remote config values are activated.
 */
package app.config;

public class RemoteConfigEvent {
}
