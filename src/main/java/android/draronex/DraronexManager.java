/*
 * Thin wrapper that forwards each network-setting call unchanged to the IxtoolService passed to
 * the constructor. Every method passes its arguments straight through, returns the service's
 * result where there is one, and lets any RemoteException from the service reach the caller.
 */
package android.draronex;

import android.content.Context;
import android.os.RemoteException;

@SuppressWarnings("ALL")
public class DraronexManager {
    private Context mContext = null;
    private IxtoolService service = null;

    public DraronexManager(Context mContext, IxtoolService service) {
        this.service = service;
    }

    public void setIPaddress(String ipaddr, String mask, String gateway, String dns1, String dns2) throws RemoteException {
        service.setIPaddress(ipaddr, mask, gateway, dns1, dns2);
    }

    /**
     * The method name and the service call it makes differ: this one forwards to setEthstate,
     * which takes no arguments.
     */
    public void setEthdhcp() throws RemoteException {
        service.setEthstate();
    }

    public boolean setEthon(String path) throws RemoteException {
        return service.setEthon(path);
    }
    public boolean setEthernetEnabled(String state) throws RemoteException{
        return service.setEthernetEnabled(state);
    }
    public boolean setWifiEnabled(String state) throws RemoteException{
        return service.setWifiEnabled(state);
    }
}
