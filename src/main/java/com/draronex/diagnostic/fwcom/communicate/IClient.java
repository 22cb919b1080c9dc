/*
 * Abstract contract for a connection-based client: connect to an address, check, reconnect or
 * close the link, write bytes, read into a buffer or as a whole array, and report connection
 * status.
 */
package com.draronex.diagnostic.fwcom.communicate;

/**
 * 通信客户端接口
 */
public abstract class IClient {
    public abstract boolean connect(String address);
    public abstract boolean close();
    public abstract boolean isConnected();
    public abstract boolean reConnect();
    public abstract String getAddress();
    public abstract boolean write(byte[] data);

    public abstract int  read(byte[] buff,int index,int len);
    public abstract byte[]  read();

    public abstract void setonClientState(ConnectionStatus mConnectionStatus);
}
