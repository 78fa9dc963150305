package com.webService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bean.Bill;
import com.bean.Card;
import com.bean.CardList;
import com.bean.LoginInfo;
import com.bean.MessageCode;
import com.sellerix.xiteng.TestEnv;
import com.util.MyUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens rest on, through com.webService against the API stand-in. */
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
	public void accountsAndSmsCodes() {
		ApiService api = ApiService.getInstance();
		UserApiService users = UserApiService.getInstance();
		assertEquals("20105", api.getMessageCode(TestEnv.PHONE, 1).getError_code());
		assertEquals("20126", api.getMessageCode(NEW_PHONE, 4).getError_code());
		String code = api.getMessageCode(NEW_PHONE, 1).getMessage_code();
		assertEquals("20110", users.register("000000", NEW_PHONE, "", "secret1").getError_code());
		assertEquals("0", users.register(code, NEW_PHONE, "", "secret1").getError_code());
		assertEquals("20126", users.userLogin(NEW_PHONE, "secret2").getError_code());
		assertEquals("0", users.userLogin(NEW_PHONE, "secret1").getError_code());
		for (int i = 0; i < 4; i++)
			assertNotNull(api.getMessageCode(NEW_PHONE, 24).getMessage_code());
		assertEquals("20208", api.getMessageCode(NEW_PHONE, 24).getError_code());
		// quick login makes an account without login password
		String phone = "13900000002";
		LoginInfo quick = users.fastLogin(api.getMessageCode(phone, 24).getMessage_code(), phone);
		assertEquals("0", quick.getError_code());
		assertFalse(quick.isHas_login_password());
		assertEquals("20126", users.userLogin(phone, "").getError_code());
	}

	@Test
	public void paymentLowersBalanceAndWritesBill() {
		TestEnv.login();
		CardApiService cards = CardApiService.getInstance();
		assertEquals("20309", cards.useValueCard(4, TestEnv.VALUE_CARD_ID, 1500, "654321", 0).getError_code());
		assertEquals("0", cards.useValueCard(4, TestEnv.VALUE_CARD_ID, 1500, TestEnv.PAY_PWD, 401).getError_code());
		assertEquals(48500, cards.getCardDetail(2, TestEnv.VALUE_CARD_ID, "480", "800").getCounts());
		Bill bill = UserApiService.getInstance().getBillList(2, TestEnv.VALUE_CARD_ID, 1).getBills().get(0);
		assertEquals(1500, bill.getConsume());
		assertEquals("蓝湾汽车美容", UserApiService.getInstance().getBillDetail(bill.getId()).getShop_name());
		// the wash card at a cashier's QR code; a count card by times
		CardList atCashier = cards.getCardListFromQR(TestEnv.CASHIER_QR, 1, "480", "800");
		assertEquals(2, atCashier.getCards().size());
		assertEquals("0", cards.useXTCard(atCashier.getShop_id(), 2000, TestEnv.PAY_PWD, atCashier.getCashier_id()).getError_code());
		assertEquals("0", cards.useNumCard(1, TestEnv.NUM_CARD_ID, 1, TestEnv.PAY_PWD, 101).getError_code());
		CardList index = cards.getCardIndex();
		assertEquals(18000, index.getXt_wash_card().getCounts());
		Card numCard = index.getCards().get(0);
		assertEquals(9, numCard.getTimes());
		assertEquals("20310", cards.useNumCard(1, TestEnv.NUM_CARD_ID, 10, TestEnv.PAY_PWD, 0).getError_code());
	}
}
