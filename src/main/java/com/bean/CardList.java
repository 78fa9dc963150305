package com.bean;

import java.util.ArrayList;

/**
 * Cards of the user (card index, a shop's cards or a cashier's QR code), the network's wash
 * card apart; a QR reply also names the shop and the cashier.
 */
public class CardList extends BaseBean {
	private ArrayList<Card> cards = new ArrayList<Card>();
	private Card xt_wash_card;
	private long shop_id;
	private String shop_name;
	private String small_image;
	private long cashier_id;

	public ArrayList<Card> getCards() {
		return cards;
	}

	public void setCards(ArrayList<Card> cards) {
		this.cards = cards;
	}

	public Card getXt_wash_card() {
		return xt_wash_card;
	}

	public void setXt_wash_card(Card xt_wash_card) {
		this.xt_wash_card = xt_wash_card;
	}

	public long getShop_id() {
		return shop_id;
	}

	public void setShop_id(long shop_id) {
		this.shop_id = shop_id;
	}

	public String getShop_name() {
		return shop_name;
	}

	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}

	public String getSmall_image() {
		return small_image;
	}

	public void setSmall_image(String small_image) {
		this.small_image = small_image;
	}

	public long getCashier_id() {
		return cashier_id;
	}

	public void setCashier_id(long cashier_id) {
		this.cashier_id = cashier_id;
	}
}
