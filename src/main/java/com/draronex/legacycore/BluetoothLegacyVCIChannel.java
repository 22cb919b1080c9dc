/*
 * Adapts a named Bluetooth link to the TTY-based legacy channel. At construction it registers
 * itself with BluetoothComm as state listener and hands over the context. It opens, selects and
 * closes through MyExport comm index 0. Availability is checked by selecting that index and
 * running the inherited VCI initialization. When BluetoothComm reports the link closed, the
 * channel marks itself closed, closes index 0 and posts the close with the exception.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.util.Log;

import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.MyExport;

public class BluetoothLegacyVCIChannel extends TtyLegacyVCIChannel implements
		IBluetoothCommStateListener {

	Context context;

	private static final String TAG = "Bluetooth";

	public BluetoothLegacyVCIChannel(Context context) {
		super(context);
		this.context = context;
		setChannelType(2);
		BluetoothComm.setStateListener(this);
		BluetoothComm.setContext(context);
	}

	public BluetoothLegacyVCIChannel(Context context, String name) {
		this(context);
		setName(name);
	}

	public void supportBle(boolean isSupport) {
		BluetoothComm.supportBle(isSupport);
	}

	@Override
	protected void onOpen() throws Exception {
		// The channel name is the connection target, so it must be set first, through the
		// two-argument constructor or setName; a false result aborts the open with an exception.
		if (!MyExport.initConnect(0, getName()))
		{
			throw new Exception("no vci channel found.");
		}
		MyExport.setComm(0);
	}

	@Override
	protected void onClose() {
		MyExport.closeComm(0);
	}

	@Override
	public void select() {
		MyExport.setComm(0);
	}

	@Override
	public int read(byte[] buf) {
		return 0;
	}

	@Override
	public int write(byte[] buf, int offset, int length) {
		return 0;
	}

	@Override
	public void onBluetoothCommOpened() {
	}

	@Override
	public void onBluetoothCommClosed(Exception exception) {
		setState(false);
		onClose();
		postChannelClosed(false, exception);
	}

	@Override
	public boolean isAvailable() {
		// An unopened channel reports false without touching MyExport.
		if (!isOpened())
			return false;
		select();
		Log.d(TAG, ">>>>>>>>>>>>>The bluetooth initialization starts");
		boolean isAvailable = false;
		if (initializeVCI()) {
			isAvailable = true;
		}

		return isAvailable;
	}

}
