package com.webService;

import static com.webService.ApiService.get;
import static com.webService.ApiService.p;

import com.amap.api.location.AMapLocation;
import com.bean.BaseBean;
import com.bean.CardList;
import com.bean.PhotoList;
import com.bean.Shop;
import com.bean.ShopList;
import com.common.LocationHelper;

/**
 * Shop calls: the list near the phone, a shop's detail, photos, other shops and cards.
 */
public class ShopApiService {

	private static ShopApiService instance;

	public static ShopApiService getInstance() {
		if (instance == null)
			instance = new ShopApiService();
		return instance;
	}

	/**
	 * One page of shops, nearest first, from where the phone was located (0 for the filters and
	 * "" for the keyword ask for all).
	 */
	public ShopList getShopList(int cityId, int areaId, int serviceType, int cardType, int sort,
			String keyword, String width, String height, int page) {
		AMapLocation location = LocationHelper.currentLocation;
		return get("shop/list", ShopList.class, p("city_id", cityId), p("area_id", areaId),
				p("service_type", serviceType), p("card_type", cardType), p("sort", sort),
				p("keyword", keyword), p("width", width), p("height", height), p("page", page),
				p("lat", location == null ? "" : location.getLatitude()),
				p("lon", location == null ? "" : location.getLongitude()));
	}

	public Shop getShopDetail(long shopId, String width, String height) {
		return get("shop/detail", Shop.class, p("shop_id", shopId), p("width", width), p("height", height));
	}

	public PhotoList getShopPhotos(long shopId) {
		return get("shop/photos", PhotoList.class, p("shop_id", shopId));
	}

	/** The other shops of the segment. */
	public ShopList getOtherShopList(long segmentId, long shopId) {
		return get("shop/others", ShopList.class, p("segment_id", segmentId), p("shop_id", shopId));
	}

	/** The user's cards of the segment. */
	public CardList getShopCardList(long segmentId) {
		return get("shop/cards", CardList.class, p("segment_id", segmentId));
	}

	public BaseBean getShopLove(long shopId) {
		return get("shop/love", BaseBean.class, p("shop_id", shopId));
	}

	/** Gives the user the segment's card. */
	public BaseBean receiveCard(long segmentId) {
		return get("shop/receive_card", BaseBean.class, p("segment_id", segmentId));
	}

	public BaseBean getReportMapError(long shopId) {
		return get("shop/map_error", BaseBean.class, p("shop_id", shopId));
	}
}
