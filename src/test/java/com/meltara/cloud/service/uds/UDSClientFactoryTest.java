/*
 * Each test sets VCAP_SERVICES to a small JSON document and checks how UDSClientFactory finds a
 * service instance in it, reads that instance's credentials and builds a client. Auto-detection is
 * expected to succeed only with exactly one UDS-like service holding exactly one instance. Lookup
 * by name may succeed in any service.
 */
package com.meltara.cloud.service.uds;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.SetEnvironmentVariable;

class UDSClientFactoryTest {
	/**
	 * KEYS stops right after the httpPort key, so each test appends its own port value and closing
	 * braces. The port is a quoted string.
	 */
	static final String KEYS = "\"credentials\":{\"accessKeyId\":\"AK\",\"secretAccessKey\":\"SK\",\"httpPort\":";
	static final String CREDS = KEYS + "\"8080\",\"endPoint\":\"127.0.0.1\"}";
	static final String VCAP = "VCAP_SERVICES";

	@Test
	@SetEnvironmentVariable(key = VCAP, value = "{\"redis\":[{\"name\":\"r\"}],\"my-uds\":[{\"name\":\"u\"," + CREDS + "}]}")
	void autoDetectsTheOneUdsInstance() throws Exception {
		// The redis service is ignored, so my-uds is the single UDS-like service.
		assertEquals("AK", new UDSClientFactory().getCredentials().get("accessKeyId"));
	}

	@Test
	@SetEnvironmentVariable(key = VCAP, value = "{\"uds\":[{\"name\":\"a\"}],\"obs\":[{\"name\":\"x\"},{\"name\":\"b\"," + CREDS + "}]}")
	void findsInstanceByNameInAnyService() throws Exception {
		UDSClientFactory factory = new UDSClientFactory();
		factory.setInstanceName("b");
		// Instance b sits under obs, not under uds, so a name search covers every service.
		assertEquals("SK", factory.getCredentials().get("secretAccessKey"));
		factory.setInstanceName("none");
		assertFails(factory, "No service instances found, name :none");
	}

	@Test
	@SetEnvironmentVariable(key = VCAP, value = "{\"uds\":[{\"name\":\"u\"," + CREDS + "}]}")
	void buildsTheClientOnce() throws Exception {
		UDSClientFactory factory = new UDSClientFactory();
		assertNotNull(factory.getUDSClient());
		// The same instance on repeated calls shows the client is built once and kept.
		assertSame(factory.getUDSClient(), factory.getUDSClient());
	}

	@Test
	@SetEnvironmentVariable(key = VCAP, value = "{\"obs\":[{\"name\":\"a\"}]}")
	void autoDetectNeedsAUdsService() {
		assertFails(new UDSClientFactory(), "no like services found");
	}

	@Test
	@SetEnvironmentVariable(key = VCAP, value = "{\"uds1\":[],\"uds2\":[]}")
	void autoDetectRefusesTwoUdsServices() {
		assertFails(new UDSClientFactory(), "more redis like services found");
	}

	@Test
	@SetEnvironmentVariable(key = VCAP, value = "{\"uds\":[{\"name\":\"a\"},{\"name\":\"b\"}]}")
	void autoDetectRefusesTwoInstances() {
		assertFails(new UDSClientFactory(), "instances found.[a, b]");
	}

	@Test
	@SetEnvironmentVariable(key = VCAP, value = "{\"uds\":[]}")
	void autoDetectRefusesNoInstance() {
		assertFails(new UDSClientFactory(), "no services instance");
	}

	@Test
	@SetEnvironmentVariable(key = VCAP, value = "{\"uds\":[{\"name\":\"u\"," + KEYS + "\"80a\"}}]}")
	void nonDecimalPortFailsEachCall() {
		UDSClientFactory factory = new UDSClientFactory();
		assertThrows(NumberFormatException.class, factory::getUDSClient);
		// The second call throws again, so a failed build is not cached.
		assertThrows(NumberFormatException.class, factory::getUDSClient);
	}

	@Test
	@SetEnvironmentVariable(key = VCAP, value = "{\"uds\":[{\"name\":\"u\"," + KEYS + "\"80\"}}]}")
	void noEndPointThrowsEachCall() {
		UDSClientFactory factory = new UDSClientFactory();
		assertThrows(IllegalArgumentException.class, factory::getUDSClient);
		assertThrows(IllegalArgumentException.class, factory::getUDSClient);
	}

	static void assertFails(UDSClientFactory factory, String message) {
		// Only a substring of the message is compared, and the actual message is shown if that
		// check fails.
		String actual = assertThrows(Exception.class, factory::getCredentials).getMessage();
		assertTrue(actual.contains(message), actual);
	}
}
