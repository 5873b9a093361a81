package com.privitec;

/**
 * Creates object managers on demand, for instance to reconnect lazy proxies after the manager
 * that created them was closed.
 */
public interface ObjectManagerFactory {

    public ObjectManager createObjectManager() throws Exception;

    /**
     * @return true when a new object manager can be created now
     */
    public boolean isOpen();
}
