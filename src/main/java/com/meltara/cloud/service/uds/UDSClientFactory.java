/*
 * Lazily builds one ObsClient from credentials found in the VCAP_SERVICES environment variable and
 * caches it for all later calls. getUDSClient asks getCredentials for a credential map, then reads
 * accessKeyId, secretAccessKey, endPoint and httpPort from it. getCredentials picks the instance
 * named by instanceName when set, otherwise it auto-detects the only service whose key contains
 * "uds". setInstanceName only affects the choice if called before the first getUDSClient call.
 */
package com.meltara.cloud.service.uds;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UDSClientFactory {
	private ObsClient udsclient;
	private String instanceName;

	private static final Logger logger = Logger.getLogger(UDSClientFactory.class);
	
	/**
	 * Synchronized so that concurrent first calls create only one client; once it is cached, the
	 * environment is not read again.
	 */
	public synchronized ObsClient getUDSClient() throws Exception {
		if (udsclient == null) {
			HashMap<String, String> credentials = getCredentials();
			String accessKeyId = credentials.get("accessKeyId");
			String secretAccessKey = credentials.get("secretAccessKey");
			String endPoint = credentials.get("endPoint");
			// A missing httpPort entry makes parseInt throw NumberFormatException before any
			// client is built.
			int httpPort = Integer.parseInt(credentials.get("httpPort"));
			
			ObsConfiguration config = new ObsConfiguration(); 
	        config.setEndPoint(endPoint);  
	        config.setHttpsOnly(false);  
	        config.setEndpointHttpPort(httpPort);  
	        // Keeps the bucket name out of the host name, so requests go to endPoint itself.
	        config.setDisableDnsBucket(true);
	        
	        try { 
	        	udsclient = new ObsClient(accessKeyId, secretAccessKey, config);  
	        } catch(Exception  e) {  
	        	logger.error("Create UDS Client Unsuccessfully!", e);
	        	// The field stays null on failure, so the next call tries again from scratch.
	        	throw e;
	        }  
		}
		return udsclient;
	}
	
	@SuppressWarnings("unchecked")
	public HashMap<String, String> getCredentials() throws Exception {
		String vcap = System.getenv("VCAP_SERVICES");
		ObjectMapper json = new ObjectMapper();
		// Expects a JSON object mapping each service key to a list of instances, each holding
		// "name" and "credentials".
		Map<String, List<Map<String, Object>>> services = json.readValue(vcap,
				Map.class);
		if (instanceName != null) {
			for (List<Map<String, Object>> instances : services.values()) {
				for (Map<String, Object> ins : instances) {
					// The first match across all services wins, and later instances with the same
					// name are ignored.
					if (instanceName.equals(ins.get("name")))
						return (HashMap<String, String>) ins
								.get("credentials");
				}
			}
			throw new Exception("No service instances found, name :"
					+ instanceName);
		} else {
			Map<String, List<Map<String, Object>>> udsLikeServices = new HashMap<String, List<Map<String, Object>>>();
			for (String serviceName : services.keySet()) {
				// A case-sensitive substring test, so keys such as "uds" and "my-uds-x" both
				// qualify.
				if (serviceName.contains("uds"))
					udsLikeServices
							.put(serviceName, services.get(serviceName));
			}
			if (udsLikeServices.size() == 0) {
				throw new Exception(
						"Auto detecting service error, no like services found (service name contains 'redis').");
			} else if (udsLikeServices.size() > 1) {
				throw new Exception(
						"Auto detecting service error, more redis like services found :"
								+ udsLikeServices.keySet());
			}
			// Exactly one service remains here, so its instance list is taken directly.
			List<Map<String, Object>> redisInstances = udsLikeServices
					.values().iterator().next();
			if (redisInstances.size() == 0) {
				throw new Exception(
						"Auto detecting service error, no services instance (service name contains 'redis').");
			} else if (redisInstances.size() > 1) {
				List<String> instanceNames = new ArrayList<String>();
				for (Map<String, Object> ins : redisInstances) {
					instanceNames.add((String) ins.get("name"));
				}
				throw new Exception(
						"Auto detecting service error, more redis like service instances found."
								+ instanceNames);
			}
			return (HashMap<String, String>) redisInstances.get(0).get(
					"credentials");
		}
	}
	
	/**
	 * Get the instanceName property
	 * 
	 * @return String
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * Set the instanceName property
	 * 
	 * @param instanceName
	 *            String
	 */
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}
	
}
