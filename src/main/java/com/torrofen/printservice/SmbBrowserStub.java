/*
 * Remote browser returned by startDiscoverSmb that lets the client log in and move through one
 * discovery's SMB items. login hands credentials to the waiting authRequired call through the
 * stub's latch, and move finds the stored item that matches a client SmbFile and browses to it.
 */
package com.torrofen.printservice;

import app.printer.discovery.SmbDiscovery;
import app.smb.model.SmbItem;

import com.torrofen.printingsdk.IDiscoverSmb;
import com.torrofen.printingsdk.SmbFile;

import java.util.List;
import java.util.concurrent.CountDownLatch;

class SmbBrowserStub extends IDiscoverSmb.Stub {

	final PrintingSdkStub stub;
	final SmbDiscovery discovery;
	
	@Override
	public void login(String username, String password) {
		CountDownLatch authLatch = stub.authLatch;
		// Credentials are stored only while an authentication request is waiting; at any other
		// time login does nothing.
		if (authLatch != null && authLatch.getCount() > 0) {
			stub.authCredentials = username + ":" + password;
			stub.authLatch.countDown();
		}
	}

	@Override
	public void move(SmbFile object) {
		String type = "unknown";
		int type_ = object.getType();
		// Types 4 and 2 mirror the numbers smbItemsFound assigns to servers and workgroups; any
		// other number compares as "unknown".
		switch (type_) {
		case 4:
			type = "server";
			break;
		case 2:
			type = "workgroup";
			break;
		}
		for (SmbItem smbItem : stub.service.smbItems) {
			// The name must carry the trailing slash that smbItemsFound appended, and uri and type
			// must also match; only the first match is browsed to.
			if ((smbItem.getName() + "/").equals(object.getName()) && smbItem.getUri().equals(object.getPath()) && smbItem.getType().equals(type)) {
				discovery.browseTo(smbItem);
				break;
			}
		}
	}

	@Override
	public List<String> getPathFilesName() {
		return discovery.getPathNames();
	}

	@Override
	public void moveUp() {
		discovery.goUp();
	}

	SmbBrowserStub(PrintingSdkStub stub, SmbDiscovery discovery) {
		this.stub = stub;
		this.discovery = discovery;
	}

}
