/*
 * Shows a row of share targets; a tap hands a shop's details to the share library for that
 * platform and then closes the dialog. setShop must be called before any target is tapped.
 * setWidth must be called before the first show, since the padding is computed once in onCreate.
 * While the share runs, the shared progress dialog is up, and the share callback closes it.
 */
package com.calsaNo;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.Share;
import cn.sharesdk.onekeyshare.ShareContentCustomizeDemo;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bean.Shop;
import com.sellerix.xiteng.R;
import com.zalrinor.util.StringUtil;

/**
 * 分享对话框
 */
public class ShareDialog extends AlertDialog implements View.OnClickListener {

	private String default_photo = "http://www.carwash.example/wap/static/images/store_img_default.jpg";
	private Context context;
	private Shop shop;
	private String detail_url;
	/**
	 * Screen width in pixels as passed to setWidth; left at 0, no extra padding is applied.
	 */
	private int width;
	private boolean silent = false;
	private long id;
	private TextView tv_weixin, tv_friend, tv_qq, tv_sina, tv_duanxin;

	public ShareDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_share);
		initViews();

	}

	public void setShop(Shop shop) {
		this.shop = shop;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	protected void initViews() {
		tv_duanxin = (TextView) findViewById(R.id.share_tv_duanxin);
		tv_friend = (TextView) findViewById(R.id.share_tv_friend);
		tv_qq = (TextView) findViewById(R.id.share_tv_qq);
		tv_sina = (TextView) findViewById(R.id.share_tv_sina);
		tv_weixin = (TextView) findViewById(R.id.share_tv_weixin);
		tv_duanxin.setOnClickListener(this);
		tv_friend.setOnClickListener(this);
		tv_weixin.setOnClickListener(this);
		tv_sina.setOnClickListener(this);
		tv_qq.setOnClickListener(this);
		findViewById(R.id.share_btn_cancle).setOnClickListener(this);
		setPadding();
	}

	/**
	 * Builds the share text from a fixed lead sentence, the shop name, the business scope and the
	 * address (each of these two only when non-empty) and the shop's detail page link. The default
	 * image is used when the shop has no small image. getBusiness_scope and getAddress must be
	 * non-null, since equals is called on them.
	 */
	private void show(String platform) {
		// Passing true lets the back key close the spinner if the share never calls back.
		MyProgressDialog.show(context, true);

		detail_url = "http://www.carwash.example/wap/shop/detail_";
		Share oks = new Share(context);
		 oks.setAddress("");
		oks.setTitle(context.getString(R.string.app_name)); // 分享标题
		oks.setTitleUrl(detail_url + shop.getId() + ".html");
		StringBuilder text = new StringBuilder();
		text.append("今天我又搜罗了一家好店，分享给大家，");

		text.append(shop.getName());
		text.append(shop.getBusiness_scope().equals("") ? "" : "，服务项目："
				+ shop.getBusiness_scope());
		text.append(shop.getAddress().equals("") ? "" : "。位于："
				+ shop.getAddress());
		text.append("。有示例洗车卡的朋友可以去试试！http://www.carwash.example/wap/shop/detail_"
				+ shop.getId() + ".html");
		// 分享文本
		oks.setText(text.toString());
		if (StringUtil.isNotNull(shop.getSmall_image())) {
			oks.setImageUrl(shop.getSmall_image());
		} else {
			oks.setImageUrl(default_photo);
		}
		oks.setUrl("http://www.carwash.example/wap/shop/detail_" + shop.getId()
				+ ".html");
		oks.setComment("");
		oks.setSite(context.getString(R.string.app_name));
		oks.setSiteUrl("http://www.carwash.example/wap/shop/detail_" + shop.getId()
				+ ".html");
		oks.setSilent(silent);
		oks.setPlatform(platform);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		// Each of the three outcomes closes the progress dialog, so the spinner ends however the
		// share finishes.
		oks.setCallback(new PlatformActionListener() {
			public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
				MyProgressDialog.cancle();
			}
			public void onError(Platform plat, int action, Throwable t) {
				MyProgressDialog.cancle();
			}
			public void onCancel(Platform plat, int action) {
				MyProgressDialog.cancle();
			}
		});
		oks.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_tv_weixin:
			show(Wechat.NAME);
			break;
		case R.id.share_tv_friend:
			show(WechatMoments.NAME);
			break;
		case R.id.share_tv_qq:
			show(QZone.NAME);
			break;
		case R.id.share_tv_sina:
			show(SinaWeibo.NAME);
			break;
		case R.id.share_tv_duanxin:
			show(ShortMessage.NAME);
			break;

		default:
			break;
		}
		// Runs after every click, including the cancel button and any unmatched id, so the dialog
		// closes once a share has been started.
		dismiss();
	}

	private void setPadding() {
		// Width beyond 720 is split into nine equal gaps: one to the right of the first item and
		// two around each of the other four. Example: a width of 1080 gives (1080 - 720) / 9 = 40
		// pixels per gap.
		if (width != 0 && width > 720) {
			int padding = (width - 720) / (5 + 4);
			tv_weixin.setPadding(0, 0, padding, 0);
			tv_friend.setPadding(padding, 0, padding, 0);
			tv_qq.setPadding(padding, 0, padding, 0);
			tv_sina.setPadding(padding, 0, padding, 0);
			tv_duanxin.setPadding(padding, 0, padding, 0);
		}
	}
}
