package com.garravio.mallcoo.util.cydyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garravio.mallcoo.PortalStandIn;
import com.garravio.mallcoo.R;
import com.garravio.mallcoo.data.CydycData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CheckIntentTest {
	/**
	 * The market id the portal is built with; a request carrying any other marketId gets an
	 * "Unknown market" reply.
	 */
	private static final String MARKET = "539020d8b97dee0e6c48b6ff";
	/**
	 * An 11-digit number the phone dialog accepts, while badPhoneKeepsDialogOpenAndSendsNothing
	 * shows that 1234 is refused.
	 */
	private static final String PHONE = "13912345678";
	private PortalStandIn portal;
	private Activity activity;
	private TextView screen;
	private CheckIntent checkIntent;

	@Before
	public void setUp() throws Exception {
		// Built before CheckIntent so the proxy properties already point at the portal when the
		// first request goes out.
		portal = new PortalStandIn(MARKET);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// CheckIntent writes its request log into this view, and the tests match against its text.
		screen = new TextView(activity);
		activity.setContentView(screen);
		checkIntent = new CheckIntent(activity, screen);
	}

	@After
	public void tearDown() throws Exception {
		// Closes both server sockets; tests that replace the portal reassign this field, so the
		// newest one is the one stopped.
		portal.stop();
	}

	@Test
	public void signsInFromNotOnlineToBound() throws Exception {
		// The line number set on the telephony shadow is what the phone dialog must show
		// prefilled.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800138000");
		checkIntent.location();
		AlertDialog phoneDialog = awaitDialog(null);
		assertEquals("13800138000", edit(phoneDialog).getText().toString());
		// enter returns the phone dialog itself, so awaitDialog waits for the next, different
		// dialog, the one asking for the code.
		AlertDialog codeDialog = awaitDialog(enter(phoneDialog, PHONE));
		assertFalse(phoneDialog.isShowing());
		// The portal stored this six-digit code when /code was called for PHONE, the code a user
		// would read from the SMS.
		enter(codeDialog, portal.sms.get(PHONE));
		await(() -> screen.getText().toString().contains("bindOnline" + string(R.string.check_intent_back_data_mark)));
		// The portal's online set must now hold the MAC the app reports for this device.
		assertTrue(portal.online.contains(CydycData.getEndUserMac(activity)));
		String[] lines = screen.getText().toString().split("\n");
		String[] expected = {"Request interface: .*/ifOnline", "Returned data: \\{\"msg\":0,.*", "Request address: http://www.baidu.com\\?isAppClient=1",
				"Returned data: <html>.*", "Extracted address: .*/check\\?marketId=" + MARKET + "&endUserMac=.*", "Request address: .*/check\\?.*",
				" returned: \\{\"msg\":0,.*", "Request address: .*/code", ".*/code returned: \\{\"msg\":1}", "Request address: .*/bindOnline",
				".*/bindOnline returned: \\{\"msg\":1}"};
		for (int i = 0; i < expected.length; i++) {
			assertTrue(lines[i + 1], lines[i + 1].matches(expected[i]));
		}
	}

	@Test
	public void badPhoneKeepsDialogOpenAndSendsNothing() throws Exception {
		checkIntent.location();
		AlertDialog phoneDialog = awaitDialog(null);
		enter(phoneDialog, "1234");
		// Nothing is awaited here, so idling the main looper runs any posted work before checking
		// that no request was made.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(phoneDialog.isShowing());
		assertEquals(string(R.string.check_params_phone_error), edit(phoneDialog).getError().toString());
		assertFalse(screen.getText().toString().contains("/code"));
		assertTrue(portal.sms.isEmpty());
	}

	@Test
	public void wrongCodeShowsErrorAndAsksAgain() throws Exception {
		checkIntent.location();
		AlertDialog codeDialog = awaitDialog(enter(awaitDialog(null), PHONE));
		// Prefixing 9 makes a seven-digit code, which can never equal the portal's six-digit %06d
		// code, so bindOnline answers msg 0 with this errorInfo.
		AlertDialog again = awaitDialog(enter(codeDialog, "9" + portal.sms.get(PHONE)));
		assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
		assertTrue(again.isShowing());
		assertFalse(portal.online.contains(CydycData.getEndUserMac(activity)));
	}

	@Test
	public void checkReplyWithoutResultStillAsksForThePhone() throws Exception {
		// The portal cuts the result object from check replies, leaving just {"msg":0}.
		portal.withoutResult.add("check");
		checkIntent.location();
		assertTrue(awaitDialog(null).isShowing());
		assertTrue(screen.getText().toString().contains(" returned: {\"msg\":0}"));
	}

	@Test
	public void boundDeviceAndPortalErrorWriteTheirText() throws Exception {
		portal.online.add(portal.mac("127.0.0.1")); // 本机来的请求即这台设备
		checkIntent.location();
		await(() -> screen.getText().toString().contains(string(R.string.check_intent_have_bind)));
		portal.stop();
		// The new portal listens on a new port and resets the proxy port; it only knows "another
		// market", so the MARKET id the app sends is rejected and its errorInfo is written.
		portal = new PortalStandIn("another market");
		checkIntent.location();
		await(() -> screen.getText().toString().contains("Unknown market: " + MARKET));
	}

	@Test
	public void cancelsSignsOffAndNetworkErrorIsWritten() throws Exception {
		portal.online.add(portal.mac("127.0.0.1"));
		checkIntent.location();
		await(() -> screen.getText().toString().contains(string(R.string.check_intent_have_bind)));
		// cancels() leads to appOffLine, which removes the device's MAC from the portal's online
		// set.
		checkIntent.cancels();
		await(() -> screen.getText().toString().contains("appOffLine returned: {\"msg\":1}"));
		assertTrue(portal.online.isEmpty());
		// Stopping leaves the proxy properties naming the closed port, so the next request fails
		// to connect and the exception class follows the check_intent_exception text.
		portal.stop();
		checkIntent.location();
		await(() -> screen.getText().toString().contains(string(R.string.check_intent_exception) + "java.net.ConnectException"));
	}

	/** 输入并点确定 */
	private static AlertDialog enter(AlertDialog dialog, String text) {
		edit(dialog).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/** 等 previous 之后的下一个对话框 */
	private AlertDialog awaitDialog(AlertDialog previous) throws Exception {
		// Compares by identity; with previous null, any shown dialog ends the wait.
		await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static EditText edit(AlertDialog dialog) {
		// The dialog's custom view is taken to be the EditText itself; a different layout would
		// fail this cast.
		return (EditText) shadowOf(dialog).getView();
	}

	private String string(int id) {
		return activity.getString(id);
	}

	/** Volley 在自己的线程上请求, 在主线程上交付: 跑主线程, 直到条件成立 (最多 10 秒, 机器可能很忙) */
	private void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			// The deadline is checked before each idle, and a timeout reports the log written so
			// far.
			assertTrue("timed out: " + screen.getText(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
