package com.draronex.diagnostic.fwcom;

/**
 * A resource that belongs to one client of a service, known by the client's id.
 */
public interface IClientResource {
    long getClientId();

    void setClientId(long value);
}
