package com.draronex.diagnostic.fwcom.vci;

/**
 * A byte link to a VCI (socket or USB serial) used by the static comm classes of the native
 * engine.
 */
public interface IDeviceClient {

    /**
     * Connects to the address; the form of the address depends on the client.
     */
    boolean connect(String address);

    void close();

    boolean isConnected();

    /**
     * Blocks until at least one byte arrived or the client's default timeout passed.
     *
     * @return the number of bytes read, 0 on a timeout
     * @throws java.io.IOException when the link is lost; the state listener has been told first
     */
    int read(byte[] buffer, int offset, int length) throws java.io.IOException;

    /**
     * As read(byte[],int,int), waiting at most timeout milliseconds.
     */
    int read(byte[] buffer, int offset, int length, int timeout) throws java.io.IOException;

    boolean write(byte[] data);

    void setStateListener(IClientStateListener listener);
}
