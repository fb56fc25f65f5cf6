/*
 * Remote browser returned by startDiscoverSmbV2 that moves to the stored item whose uri equals the
 * client's item, and passes path listing and moving up straight to the discovery.
 */
package com.torrofen.printservice;

import app.printer.discovery.SmbDiscovery;

import com.torrofen.printingsdk.IDiscoverSmbV2;
import com.torrofen.printingsdk.SmbItem;

import java.util.List;

class SmbV2BrowserStub extends IDiscoverSmbV2.Stub {

	final PrintingSdkStub stub;
	final SmbDiscovery discovery;

	SmbV2BrowserStub(PrintingSdkStub stub, SmbDiscovery discovery) {
		super();
		this.stub = stub;
		this.discovery = discovery;
	}

	@Override
	public void move(SmbItem object) {
		for (app.smb.model.SmbItem smbItem : stub.service.smbItems) {
			if (object.getUri().equals(smbItem.getUri())) {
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
}
