/*
 * Stand-in for the BlackBerry interface net.rim.device.api.system.GlobalEventListener: the method
 * GameCanvas implements.
 */
package net.rim.device.api.system;

public interface GlobalEventListener {
    void eventOccurred(long guid, int data0, int data1, Object object0, Object object1);
}
