/*
 * Runnable that asks each ad server listed by the manager's AdServerManager, skipping null
 * entries, to check the app list; it reads the package-private mAdServerManager field directly.
 */
package com.core.adnsdk;

import java.util.Map;

class CheckAppListTask implements Runnable {
	
	final CentralManager centralManager;
	
	CheckAppListTask(CentralManager manager) {
		
		centralManager = manager;
	}

	@Override
	public void run() {
		
		Map<String, AdServer> adServers = centralManager.mAdServerManager.getAdServers();
		
		for (String name : adServers.keySet()) {
			
			AdServer adServer = adServers.get(name);
			
			if (adServer == null) {
                continue;
            }
			
			adServer.checkAppList();
		}
	}
}
