package com.meltara.cloud.service.uds;

import org.apache.log4j.BasicConfigurator;

/**
 * Example: reads the UDS service from VCAP_SERVICES and builds its client. Calls no OBS server.
 * The first argument, when given, is the instance name.
 */
public class UDSClientExample {
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		UDSClientFactory factory = new UDSClientFactory();
		if (args.length > 0)
			factory.setInstanceName(args[0]);
		System.out.println("Credentials: " + factory.getCredentials());
		System.out.println("Client built: " + factory.getUDSClient());
	}
}
