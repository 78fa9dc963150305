/*
 * Shows the user's cards in a list. On start (if logged in) or on refresh, it fetches the card
 * index on a background thread and posts the result to the handler, which fills the list. The list
 * always starts with the card from getXt_wash_card, given a fixed name, type and blue color,
 * followed by the reply's other cards. The list is hidden while a fetch runs and shown again only
 * after a reply whose error code is "0". Tapping a row opens the detail screen for that card.
 */
package com.quarevex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.Card;
import com.bean.CardList;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.act.CardDetailAct;
import com.zalrinor.util.Manager;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.MyUtil;
import com.webService.CardApiService;

import java.util.ArrayList;

public class Fragment_Card extends Fragment implements View.OnClickListener {
	private final static int MSG_GET_CARDINDEX_ERROR = -1;
	private final static int MSG_GET_CARDINDEX_OK = 1;
	ImageView img_xtCrad;
	ListView listView;
	CardAdapter adapter;
	/**
	 * Holds the last reply. Only the handler sets it, and updateViews reads it.
	 */
	CardList cardListInfo;
	/**
	 * Backs both the adapter and the item click handler, so a list position is an index into this
	 * list.
	 */
	ArrayList<Card> cards = new ArrayList<>();

	/**
	 * Handler() binds to the looper of the thread that creates the fragment, which is where
	 * handleMessage runs.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Closes the dialog first, whatever the outcome; a fragment the user has left shows
			// nothing.
			MyProgressDialog.cancle();
			if (!isAdded())
				return;
			switch (msg.what) {
			case MSG_GET_CARDINDEX_ERROR:
				MyToast.showToast(getActivity(), getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				break;
			case MSG_GET_CARDINDEX_OK:
				cardListInfo = (CardList) msg.obj;
				// A non-null reply can still carry a server error; any code other than "0" shows
				// its description and leaves the list hidden.
				if (!cardListInfo.getError_code().equals("0")) {
					MyToast.showToast(getActivity(), cardListInfo.getError_description(), Toast.LENGTH_SHORT);
					break;
				}
				updateViews();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.frag_card, null);
		initViews(view);
		return view;
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initViews(View view) {
		view.findViewById(R.id.fragCard_btn_refresh).setOnClickListener(this);
		listView = (ListView) view.findViewById(R.id.fragCard_lv);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent it = new Intent(getActivity(), CardDetailAct.class);
				// Passing the card as an extra requires Card to be Serializable or Parcelable.
				it.putExtra("card", cards.get(position));
				startActivity(it);
			}
		});
		// 获取卡列表
		if (MyUtil.isLogined()) {
			// A user who is not logged in gets no fetch here, so the list stays empty until
			// refresh is pressed.
			serviceCardIndex();
		}
	}

	private void updateViews() {
		// Cleared first so that repeated refreshes do not stack copies of the same cards.
		cards.clear();
		Card xtCard = cardListInfo.getXt_wash_card();
		// Overwrites the server's name, type and color so this first card always renders with the
		// built-in icon and a blue background.
		xtCard.setShop_name("示例洗车卡");
		xtCard.setCard_type(Card.CARD_TYPE_XITENG);
		xtCard.setColor(Card.CARD_COLOR_BLUE);
		cards.add(xtCard);
		cards.addAll(cardListInfo.getCards());
		listView.setVisibility(View.VISIBLE);
		// A fresh adapter is set on each successful refresh.
		adapter = new CardAdapter();
		listView.setAdapter(adapter);
	}

	private void serviceCardIndex() {
		// The handler closes this dialog on both success and error.
		MyProgressDialog.show(getActivity(), true);
		listView.setVisibility(View.GONE);
		// Manager.singleThread takes the network call off the main thread; the result returns
		// through the handler.
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				CardList returnBean = CardApiService.getInstance().getCardIndex();
				Message msg = new Message();
				// Starts as the error code, and only a non-null reply switches it to OK and
				// attaches the bean.
				msg.what = MSG_GET_CARDINDEX_ERROR;
				if (returnBean != null) {
					msg.what = MSG_GET_CARDINDEX_OK;
					msg.obj = returnBean;
				}
				handler.sendMessage(msg);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragCard_btn_refresh:
			serviceCardIndex();
			break;

		default:
			break;
		}
	}

	private class CardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Card getItem(int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return cards.get(position).getId();
		}

		/**
		 * Shared across all calls and reassigned on each getView, not kept per row.
		 */
		ViewHolder viewHolder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(getActivity(), R.layout.listitem_cardlist, null);
				viewHolder.img_card = (ImageView) convertView.findViewById(R.id.listitem_cardlist_img_card);
				viewHolder.img_bg = (ImageView) convertView.findViewById(R.id.listitem_cardList_img_bg);
				viewHolder.tv_remain = (TextView) convertView.findViewById(R.id.listitem_cardList_tv_remain);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.listitem_cardList_tv_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Card card = getItem(position);
			viewHolder.img_bg.setBackgroundResource(getColor(card.getColor()));
			viewHolder.tv_name.setText(card.getShop_name());
			// If a type matches none of these branches, the recycled row keeps its previous icon.
			if (card.getCard_type() == Card.CARD_TYPE_NUM) {
				// 计次卡
				viewHolder.img_card.setImageResource(R.drawable.card_listitem_num);
			} else if (card.getCard_type() == Card.CARD_TYPE_VALUE) {
				// 储值卡
				viewHolder.img_card.setImageResource(R.drawable.card_listitem_value);
			} else if (card.getCard_type() == Card.CARD_TYPE_XITENG) {
				viewHolder.img_card.setImageResource(R.drawable.card_listitem_xt);
			}
			// Count cards show times left. Every other type shows counts divided by 100 as an
			// amount: for example, counts 1250 shows 剩余12.5元.
			if (card.getCard_type() == Card.CARD_TYPE_NUM) {
				// 次数卡
				viewHolder.tv_remain.setText("剩余" + card.getTimes() + "次");
			} else {
				// 其他（记录都转为剩余元）
				viewHolder.tv_remain.setText("剩余" + card.getCounts() / 100.00 + "元");
			}
			viewHolder.tv_name.setText(card.getShop_name());
			return convertView;
		}

		/**
		 * Maps a color code to a background drawable. CARD_COLOR_OTHER uses red, and unknown codes
		 * keep the blue default.
		 */
		private int getColor(int colorType) {
			int colorBg = R.drawable.card_listitem_blue;
			switch (colorType) {
			case Card.CARD_COLOR_OTHER:
				colorBg = R.drawable.card_listitem_red;
				break;
			case Card.CARD_COLOR_RED:
				colorBg = R.drawable.card_listitem_red;
				break;
			case Card.CARD_COLOR_ORANGE:
				colorBg = R.drawable.card_listitem_orange;
				break;
			case Card.CARD_COLOR_YELLOW:
				colorBg = R.drawable.card_listitem_yellow;
				break;
			case Card.CARD_COLOR_GREEN:
				colorBg = R.drawable.card_listitem_green;
				break;
			case Card.CARD_COLOR_BLUE:
				colorBg = R.drawable.card_listitem_blue;
				break;
			default:
				break;
			}
			return colorBg;
		}

		class ViewHolder {
			ImageView img_card, img_bg;
			TextView tv_remain, tv_name;
		}

	}
}
