/*
 * Binds the service and goes through CarCloudAppSupporter's static helpers as the app's callers
 * do. User properties stored in the service come back as a parsed object with the same fields. A
 * call to an unknown function name raises CZFunException with error code 1.
 */
package com.miletec.carcloud.serv;

import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The backend app answers a request by name as its callers expect, and refuses an unknown name. */
public class BackendAppTest extends PhoneTest {
	@Test
	public void readDataSetAnswersWithTheSyncedProperties() throws Exception {
		ICruzplusService serv = bindService();
		serv.setSyncedServerProperties("user", new JSONObject().put("usersid", "U1001").put("username", "김철수").toString());
		JSONObject user = CarCloudAppSupporter.getSyncedUserProps(serv);
		assertEquals("U1001", user.getString("usersid"));
		assertEquals("김철수", user.getString("username"));
	}

	@Test
	public void unknownRequestIsRefused() throws Exception {
		try {
			// The argument is null; fail() is reached only if no exception is thrown.
			CarCloudAppSupporter.runBackendAppFun(bindService(), "no_such_fun", null);
			fail();
		} catch (CarCloudAppSupporter.CZFunException e) {
			assertEquals(1, e.errCode());
		}
	}
}
