// Stand-in for the Velocity API: only the members that the plug-in and the stand-in proxy use.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
