/*
 * Runs ValsarexAPI against a local API server on port 18480. The server is started before and
 * stopped after each test, so every test sees fresh server state. api() builds a client for the
 * game project with the given secret. Each test sets an action and parameters, calls request() and
 * then reads success, error_code, error_str or get() from the client.
 */
package net.valsarex.onlinegame.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.valsarex.apiserver.ValsarexApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ValsarexAPI's rules: the request signature and how errors set success and error_code. */
@RunWith(RobolectricTestRunner.class)
public class ValsarexApiTest {

	private ValsarexApiServer server;

	@Before
	public void setUp() throws Exception {
		server = ValsarexApiServer.start(18480);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ValsarexAPI api(String secret) {
		ValsarexAPI api = new ValsarexAPI(RuntimeEnvironment.getApplication());
		api.setup("http://localhost:18480/api/", "game", secret);
		return api;
	}

	@Test
	public void signatureIsMd5OfProjectSortedPairsAndSecret() {
		// Server and client share the secret, so the signature the server logged can be compared
		// with a hand-computed MD5.
		server.secret = "s3cret";
		ValsarexAPI api = api("s3cret");
		api.action("log");
		api.set("log", "x");
		api.set("debug", "0");
		api.request();
		assertTrue(api.success);
		// MD5("game" + "action=log" + "debug=0" + "format=json" + "log=x" + "s3cret")
		assertEquals("df651d987752a58e4d18467d1614fb69", server.logs.get(0).get("sig"));
	}

	@Test
	public void serverErrorAndHttpFailureLeaveSuccessFalse() {
		ValsarexAPI api = api("");
		api.action("user");
		api.set("session", "unknown");
		api.request();
		assertFalse(api.success);
		// 2 is the code the server sends for an unknown session, with its message in error_str.
		assertEquals(2, api.error_code);
		assertEquals("unknown session", api.error_str);

		// the next answer without error clears the error
		server.addUser("abc123", "42");
		api.action("user");
		api.set("session", "abc123");
		api.request();
		assertTrue(api.success);
		assertEquals(0, api.error_code);
		assertEquals("42", api.get("uid"));

		server.failing = true;
		// The same request is sent again. A failed HTTP call gives success false but error_code 0,
		// so error_code alone does not reveal a transport failure.
		api.request();
		assertFalse(api.success);
		assertEquals(0, api.error_code);
	}
}
