/*
 * Builds each account request: every method passes a path under "user/" and its named parameters,
 * made with p, to ApiService, and returns the reply parsed into the bean class it names. Callers
 * reach the methods through one lazily made instance. The SMS codes they pass come from
 * ApiService.getMessageCode, and the code's type must match the call: the account tests use 1 for
 * register, 2 for changing the login password, 4 for finding it and 24 for fast login. Only the
 * avatar upload goes through post; every other call uses get.
 */
package com.webService;

import static com.webService.ApiService.get;
import static com.webService.ApiService.p;
import static com.webService.ApiService.post;

import android.graphics.Bitmap;
import android.util.Base64;

import com.bean.BaseBean;
import com.bean.Bill;
import com.bean.BillList;
import com.bean.LoginInfo;
import com.bean.User;

import java.io.ByteArrayOutputStream;

/**
 * Account calls: login, register, passwords, user info, avatar, bills.
 */
public class UserApiService {

	private static UserApiService instance;

	/**
	 * Makes the instance on the first call and hands back that same one on every later call.
	 */
	public static UserApiService getInstance() {
		if (instance == null)
			instance = new UserApiService();
		return instance;
	}

	public LoginInfo userLogin(String loginName, String pwd) {
		// The account tests read an error_code of "0" on this reply as a successful login.
		return get("user/login", LoginInfo.class, p("login_name", loginName), p("password", pwd));
	}

	/** Logs in with a type 24 SMS code; a new phone gets an account without login password. */
	public LoginInfo fastLogin(String code, String phone) {
		return get("user/fast_login", LoginInfo.class, p("message_code", code), p("phone", phone));
	}

	/**
	 * code is the type 1 SMS sent to phone; in the account tests a wrong code is refused with
	 * "验证码错误" and no account is made.
	 */
	public BaseBean register(String code, String phone, String email, String pwd) {
		return get("user/register", BaseBean.class, p("message_code", code), p("phone", phone),
				p("email", email), p("password", pwd));
	}

	/**
	 * code is the type 4 SMS sent to phone; on success pwd replaces the old login password.
	 */
	public BaseBean findLoginPwd(String code, String phone, String email, String pwd) {
		return get("user/find_login_pwd", BaseBean.class, p("message_code", code), p("phone", phone),
				p("email", email), p("password", pwd));
	}

	public BaseBean loginOut() {
		return get("user/logout", BaseBean.class);
	}

	public BaseBean setLoginPwd(String pwd) {
		// Used by an account that has no login password yet, such as one made by fastLogin.
		return get("user/set_login_pwd", BaseBean.class, p("password", pwd));
	}

	public BaseBean modifyLoginPwd(String code, String oldPwd, String newPwd) {
		// code is the type 2 SMS; the tests show that after success only newPwd logs in and oldPwd
		// no longer does.
		return get("user/modify_login_pwd", BaseBean.class, p("message_code", code),
				p("old_password", oldPwd), p("new_password", newPwd));
	}

	/** The recovery answer is the plate number or the ID number. */
	public BaseBean setPayPwd(String payPwd, String carNum, String idNum, String uuid) {
		return get("user/set_pay_pwd", BaseBean.class, p("pay_password", payPwd), p("car_num", carNum),
				p("id_num", idNum), p("uuid", uuid));
	}

	public BaseBean modifyPayPwd(String oldPwd, String newPwd) {
		return get("user/modify_pay_pwd", BaseBean.class, p("old_pay_password", oldPwd),
				p("new_pay_password", newPwd));
	}

	public BaseBean findPayPwd(String code, String newPwd, String answer) {
		return get("user/find_pay_pwd", BaseBean.class, p("message_code", code),
				p("new_pay_password", newPwd), p("answer", answer));
	}

	public BaseBean modifyUserNickName(String nickName) {
		return get("user/nick_name", BaseBean.class, p("nick_name", nickName));
	}

	/** Sends the picture as base64 JPEG; the user's avator URL then serves it. */
	public BaseBean uploadHeadFile(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Writes the picture into memory as JPEG at quality 75.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		// NO_WRAP keeps the base64 text on one line, without the line breaks that Base64.DEFAULT
		// would insert.
		return post("user/head", BaseBean.class,
				p("head", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)));
	}

	public User getUserInfo() {
		return get("user/info", User.class);
	}

	/** cardId 0: all the user's bills, else those of that card. */
	public BillList getBillList(int cardType, long cardId, int versionCode) {
		return get("user/bills", BillList.class, p("card_type", cardType), p("card_id", cardId),
				p("version_code", versionCode));
	}

	public Bill getBillDetail(long billId) {
		return get("user/bill", Bill.class, p("bill_id", billId));
	}
}
