package com.webService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bean.LoginInfo;
import com.sellerix.xiteng.TestEnv;
import com.util.MyUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's API layer against the API stand-in: signing, the token, a failed request. */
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
}
