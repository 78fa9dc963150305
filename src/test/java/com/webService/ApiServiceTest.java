package com.webService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bean.LoginInfo;
import com.sellerix.xiteng.TestEnv;
import com.util.MyUtil;
import com.zalrinor.net.HttpClient;
import com.zalrinor.net.SaxHandler;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's API layer and its HTTP client against the API stand-in: signing, the token, a failed request. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
	static final String NEW_PHONE = "13900000001";

	@Before
	public void setUp() {
		TestEnv.setUp();
	}

	@Test
	public void signatureAndTokenAreChecked() {
		assertEquals("10004", CardApiService.getInstance().getCardIndex().getError_code());
		LoginInfo info = TestEnv.login();
		assertEquals("0", CardApiService.getInstance().getCardIndex().getError_code());
		// signed with another secret than the one the login gave
		info.setAccess_token_secret(info.getAccess_token_secret() + "x");
		MyUtil.saveLoginUser(info, TestEnv.PHONE);
		assertEquals("10001", UserApiService.getInstance().getUserInfo().getError_code());
		info.setAccess_token_secret(info.getAccess_token_secret().replaceAll("x$", ""));
		MyUtil.saveLoginUser(info, TestEnv.PHONE);
		assertEquals("0", UserApiService.getInstance().loginOut().getError_code());
		assertEquals("10003", UserApiService.getInstance().getUserInfo().getError_code());
		ApiService.BASE_URL = "http://127.0.0.1:1/";
		assertNull(ApiService.getInstance().getMessageCode(NEW_PHONE, 1));
	}

	@Test
	public void plainGetEncodesItsValues() throws Exception {
		String note = "a b&c=d 沪A";
		String sign = StringUtil.MD5("app_key=" + ApiService.APP_KEY + "&note=" + note + "&version_code=1"
				+ ApiService.APP_SECRET).toUpperCase();
		HttpClient client = Manager.getClient();
		assertEquals(HttpClient.NET_SUCCESS, client.methodGet(ApiService.BASE_URL + "app/update", false,
				ApiService.p("version_code", 1), ApiService.p("note", note), ApiService.p("app_key", ApiService.APP_KEY),
				ApiService.p("sign", sign)));
		assertEquals("0", client.toJsonObject().getString("error_code"));
	}

	@Test
	public void cachedReplyWithoutItsFileIsNotParsedOk() {
		HttpClient client = Manager.getClient();
		assertEquals(HttpClient.NET_SUCCESS, client.methodGet(ApiService.BASE_URL + "app/update", true));
		new File(Manager.getCACHE_DATA_DIR() + client.getCacheFileName()).delete();
		assertEquals(HttpClient.NET_IO_ERROR, client.toSAXHandler(new SaxHandler()));
	}
}
