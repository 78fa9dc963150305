package com.webService;

import static com.webService.ApiService.get;
import static com.webService.ApiService.p;

import com.bean.BaseBean;
import com.bean.Card;
import com.bean.CardList;
import com.bean.ShopList;

/**
 * Card calls: the user's cards, their shops, the cashier's QR code and payments.
 */
public class CardApiService {

	private static CardApiService instance;

	public static CardApiService getInstance() {
		if (instance == null)
			instance = new CardApiService();
		return instance;
	}

	public CardList getCardIndex() {
		return get("card/index", CardList.class);
	}

	public Card getCardDetail(int cardType, long cardId, String width, String height) {
		return get("card/detail", Card.class, p("card_type", cardType), p("card_id", cardId),
				p("width", width), p("height", height));
	}

	public BaseBean deleteCard(long cardId, int cardType) {
		return get("card/delete", BaseBean.class, p("card_id", cardId), p("card_type", cardType));
	}

	/** The shops where the card can be used. */
	public ShopList getOtherShopList(int cardType, long cardId) {
		return get("card/shops", ShopList.class, p("card_type", cardType), p("card_id", cardId));
	}

	/** The user's cards usable at the cashier whose QR code was scanned. */
	public CardList getCardListFromQR(String qrCode, int versionCode, String width, String height) {
		return get("card/qr", CardList.class, p("qr_code", qrCode), p("version_code", versionCode),
				p("width", width), p("height", height));
	}

	public BaseBean useNumCard(long shopId, long cardId, long times, String payPwd, long cashierId) {
		return get("card/use_num", BaseBean.class, p("shop_id", shopId), p("card_id", cardId),
				p("times", times), p("pay_password", payPwd), p("cashier_id", cashierId));
	}

	/** cents: the amount in fen */
	public BaseBean useValueCard(long shopId, long cardId, long cents, String payPwd, long cashierId) {
		return get("card/use_value", BaseBean.class, p("shop_id", shopId), p("card_id", cardId),
				p("consume", cents), p("pay_password", payPwd), p("cashier_id", cashierId));
	}

	/** Pays from the user's own wash card of the network. */
	public BaseBean useXTCard(long shopId, long cents, String payPwd, long cashierId) {
		return get("card/use_xt", BaseBean.class, p("shop_id", shopId), p("consume", cents),
				p("pay_password", payPwd), p("cashier_id", cashierId));
	}
}
