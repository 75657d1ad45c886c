/*
 * Checks which text showGenericErrorMessage puts in its dialog on a FolksamActivity built through
 * Robolectric. A non-empty server message wins. An empty one falls through to the status code's
 * text: 401 and 500 each map to a string resource. A 404, or an error that is not a
 * GarlezaServiceException, shows the caller's default.
 */
package se.garleza.client.activities;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.garleza.client.R;
import se.garleza.client.TestSupport;
import se.garleza.client.service.GarlezaServiceException;
import se.garleza.client.service.GarlezaValue;

/**
 * Which text an error shows: the server's message first, then the code's fixed text.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorMessageRulesTest {
	private static String shown(BaseActivity activity, Throwable error) throws Exception {
		// "standard" is the fallback text, so an assertion expecting it shows that no rule
		// matched.
		activity.showGenericErrorMessage(error, "standard");
		return TestSupport.message(TestSupport.waitForDialog());
	}

	@Test
	public void serverMessageComesFirstThenTheCodesText() throws Exception {
		BaseActivity activity = Robolectric.buildActivity(FolksamActivity.class).setup().get();
		GarlezaValue withMessage = new GarlezaValue(new JSONObject().put("message", "Passet är fullbokat."));
		assertEquals("Passet är fullbokat.", shown(activity, new GarlezaServiceException(409, "Conflict", withMessage)));
		GarlezaValue empty = new GarlezaValue(new JSONObject().put("message", ""));
		assertEquals(activity.getString(R.string.invalid_username_or_password), shown(activity, new GarlezaServiceException(401, "", empty)));
		assertEquals(activity.getString(R.string.network_problem), shown(activity, new GarlezaServiceException(500, "")));
		assertEquals("standard", shown(activity, new GarlezaServiceException(404, "")));
		assertEquals("standard", shown(activity, new IllegalStateException()));
	}
}
