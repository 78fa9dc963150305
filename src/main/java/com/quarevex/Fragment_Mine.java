/*
 * Runs the signed-in user's profile page. When the view is created, views are bound and a
 * user-info fetch starts. The fetch and the logout call each run as a Runnable on
 * Manager.singleThread and post a Message to the handler, which updates views or leaves the page.
 * The user field is shared by the worker, the handler and the click routes, which pass it to the
 * user-info screen and read its QR code from it. A successful logout clears local login state,
 * finishes the host activity and opens FirstAct.
 */
package com.quarevex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.BaseBean;
import com.bean.User;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.act.AccountSafeAct;
import com.sellerix.xiteng.act.BillAct;
import com.sellerix.xiteng.act.FirstAct;
import com.sellerix.xiteng.act.QRAccountAct;
import com.sellerix.xiteng.act.UserInfoAct;
import com.zalrinor.util.ImageHelper;
import com.zalrinor.util.Manager;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.MyUtil;
import com.webService.UserApiService;

/**
 *  用户界面
 */
public class Fragment_Mine extends Fragment implements View.OnClickListener {

	ImageView img_head;
	TextView  tv_userNickName, tv_userTel;
	/**
	 * Holds the last fetched user; a failed fetch writes null here, so readers must cope with null
	 * until a fetch succeeds.
	 */
	User user;
	Button btn_logout;
	
	private static final int INTENT_REQUSET_USERINFO   = 1;
	
	private static final int MSG_GET_USERINFO_ERROR    = -1;
	private static final int MSG_GET_USERINFO_OK       =  1;
	private static final int MSG_LOGINOUT_ERROR        = -2;
	private static final int MSG_LOGINOUT_OK           =  2;
	
	
	/**
	 * Created with no Looper argument, so it handles messages on the thread that builds the
	 * fragment; every view update and dialog cancel happens here, not on the worker.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GET_USERINFO_OK:
				MyProgressDialog.cancle();
				user = (User) msg.obj;
				// An error code of "0" means success; for any other code the dialog closes but no
				// view changes.
				if (user.getError_code().equals("0")) {
					tv_userNickName.setText(user.getNick_name());
					// 从网络获取图片,设置圆角
					ImageHelper.loadBitmap(user.getAvator(), new ImageHelper.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							if (!isAdded()) // 页面已离开
								return;
							BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.defualt_user_head);
							Bitmap defalutBitmap = bd.getBitmap();
							// The default head drawable's bitmap is handed to ImageHelper together
							// with the downloaded bitmap to build the shown image.
							Bitmap roundCornerBitmap = ImageHelper.getRoundCornerBitmap(getActivity(), defalutBitmap, bitmap);
							img_head.setImageBitmap(roundCornerBitmap);
						}
					});
				}
				break;
			case MSG_GET_USERINFO_ERROR:
				MyProgressDialog.cancle();
				if (isAdded())
					MyToast.showToast(getActivity(), getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				break;
			case MSG_LOGINOUT_ERROR:
				MyProgressDialog.cancle();
				if (isAdded())
					MyToast.showToast(getActivity(), getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				break;
			case MSG_LOGINOUT_OK:
				MyProgressDialog.cancle();
				BaseBean resultBean = (BaseBean) msg.obj;
				if (resultBean.isResult()) {
					// Local login state is cleared before the attached check, so it is dropped
					// even when the page is already gone.
					MyUtil.logout();
					if (!isAdded())
						break;
					getActivity().finish();
					startActivity(new Intent(getActivity(), FirstAct.class));
				} else if (isAdded()) {
					MyToast.showToast(getActivity(), resultBean.getError_description(), Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
			}
		}
	};



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.frag_mine, null);
		initViews(view);
		return view;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so neither refetches; only result
		// codes of 1 or more do.
		if (requestCode == INTENT_REQUSET_USERINFO && resultCode > 0) {
			serviceGetUserInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * 初始化页面
	 */
	private void initViews(View view) {
		tv_userNickName  = (TextView) view.findViewById(R.id.fragMine_tv_userName);
		tv_userTel = (TextView) view.findViewById(R.id.fragMine_tv_userTel);
		// This text is filled at once from MyUtil's stored login name; only the nickname and
		// avatar wait for the fetch.
		tv_userTel.setText(MyUtil.getLoginUserName());
		img_head = (ImageView) view.findViewById(R.id.fragMine_img_userHead);
		
		view.findViewById(R.id.fragMine_layout_bill).setOnClickListener(this);
		view.findViewById(R.id.fragMine_layout_userInfo).setOnClickListener(this);
		view.findViewById(R.id.fragMine_layout_safe).setOnClickListener(this);
		view.findViewById(R.id.fragMine_tv_qrCode).setOnClickListener(this);
		btn_logout = (Button) view.findViewById(R.id.fragMine_btn_logout);
		btn_logout.setOnClickListener(this);
		
		// A fetch starts each time the view is created, so a recreated view fetches again.
		serviceGetUserInfo();
	}

	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragMine_layout_userInfo:
			Intent it = new Intent(getActivity(), UserInfoAct.class);
			// user may still be null here if the fetch has not finished or has failed, and is then
			// sent as a null extra.
			it.putExtra("user", user);
			startActivityForResult(it, INTENT_REQUSET_USERINFO);
			break;
		
		case R.id.fragMine_layout_safe:
			startActivity(new Intent(getActivity(), AccountSafeAct.class));
			break;
			
		case R.id.fragMine_tv_qrCode:
			Intent qrIntent = new Intent(getActivity(), QRAccountAct.class);
			// Without a fetched user the QR screen starts with no qr_code_account extra.
			if (user !=null) {
				qrIntent.putExtra("qr_code_account", user.getQr_code());
			}
			startActivity(qrIntent);
			break;
		
		case R.id.fragMine_layout_bill:
			startActivity(new Intent(getActivity(), BillAct.class));
			break;
		
		case R.id.fragMine_btn_logout:
			// When MyUtil reports no login, the button does nothing.
			if (MyUtil.isLogined()) {
				serviceLoginOut();
			} 
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 获取用户信息
	 */
	private void serviceGetUserInfo() {
		MyProgressDialog.show(getActivity(), true);
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				// The field is written here on the worker; the handler takes the user from the
				// message, as another fetch may write the field meanwhile.
				user = UserApiService.getInstance().getUserInfo();
				Message msg = new Message();
				// Starts as the error code and becomes the success code only with a non-null user,
				// so a null result reaches the error case with no obj.
				msg.what = MSG_GET_USERINFO_ERROR;
				if (user != null) {
					msg.what = MSG_GET_USERINFO_OK;
					msg.obj  = user;
				}
				handler.sendMessage(msg);
			}
		};
		Manager.singleThread.execute(runnable);
	}
	
	/**
	 * 用户注销
	 */
	private void serviceLoginOut() {
		MyProgressDialog.show(getActivity(), true);
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				BaseBean resultBean = UserApiService.getInstance().loginOut();
				Message msg = new Message();
				msg.what = MSG_LOGINOUT_ERROR;
				if (resultBean != null) {
					msg.what = MSG_LOGINOUT_OK;
					msg.obj  = resultBean;
				}
				handler.sendMessage(msg);
			}
		};
		Manager.singleThread.execute(runnable);
	}

}
