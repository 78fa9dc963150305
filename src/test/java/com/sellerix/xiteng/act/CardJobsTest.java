/*
 * Runs the card screens end to end under Robolectric against the test API server, with the server
 * reset and the seeded user logged in before each test. Tests click or type as a user would, then
 * follow each started intent with start(). start() builds the named activity and runs
 * TestEnv.idle, so its fetches and posted callbacks finish before the assertions. Balances are
 * checked on screen and also directly through the API services, which count money in hundredths of
 * a yuan (500 yuan is 50000). The helpers at the end drive the delete popup and dialog, tap the
 * pay keypad by touch, and build NV21 camera frames that may hold a QR code.
 */
package com.sellerix.xiteng.act;

import static com.sellerix.xiteng.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bean.Bill;
import com.bean.Card;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.TestEnv;
import com.zalrinor.util.Manager;
import com.util.MyUtil;
import com.webService.ApiService;
import com.webService.CardApiService;
import com.webService.ShopApiService;
import com.webService.UserApiService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Card list, card detail, pay with a card, scan to pay, bills (seeded user, API stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
	/**
	 * Waits for image downloads at each test's end so a late result does not land in the next
	 * test.
	 */
	@Rule
	public final TestRule images = TestEnv.imagesLoaded();

	@Before
	public void setUp() {
		// The reset comes first so that the login below runs against the seed.
		TestEnv.setUp();
		login();
	}

	@Test
	public void cardTabListsTheWashCardFirstThenTheCardsAndRefreshes() {
		// showIndex 1 opens MainAct directly on the card tab.
		MainAct main = Robolectric.buildActivity(MainAct.class,
				new Intent().putExtra("showIndex", 1)).setup().get();
		idle();
		ListView lv = (ListView) main.findViewById(R.id.fragCard_lv);
		assertEquals(3, lv.getAdapter().getCount());
		assertRow(lv, 0, "示例洗车卡", "剩余200.0元", R.drawable.card_listitem_blue);
		assertRow(lv, 1, "净之道洗车连锁", "剩余10次", R.drawable.card_listitem_red);
		assertRow(lv, 2, "蓝湾汽车美容", "剩余500.0元", R.drawable.card_listitem_green);

		// Spends 5000 (50 yuan) through the API without the UI, so only the refresh can show the
		// new balance: 50000 - 5000 = 45000, shown as "450.0".
		CardApiService.getInstance().useValueCard(4, VALUE_CARD_ID, 5000, PAY_PWD, 0);
		main.findViewById(R.id.fragCard_btn_refresh).performClick();
		idle();
		assertRow(lv, 2, "蓝湾汽车美容", "剩余450.0元", R.drawable.card_listitem_green);

		// Row 1 is the count card, and its Card object travels to CardDetailAct as the
		// serializable extra "card".
		shadowOf(lv).performItemClick(1);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CardDetailAct.class.getName(), next.getComponent().getClassName());
		assertEquals(NUM_CARD_ID, ((Card) next.getSerializableExtra("card")).getId());
	}

	@Test
	public void theWashCardIsNotDeleted() {
		// The wash card comes from getXt_wash_card because card() searches only getCards.
		CardDetailAct detail = detail(CardApiService.getInstance().getCardIndex().getXt_wash_card()).get();
		delete(detail);
		assertEquals("通用洗车卡不能删除", toast());
		// A refused delete starts nothing and leaves the detail open.
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertFalse(detail.isFinishing());
		// A new card tab still shows the wash card first with its balance unchanged.
		MainAct main = Robolectric.buildActivity(MainAct.class,
				new Intent().putExtra("showIndex", 1)).setup().get();
		idle();
		assertRow((ListView) main.findViewById(R.id.fragCard_lv), 0, "示例洗车卡", "剩余200.0元", R.drawable.card_listitem_blue);
	}

	@Test
	public void cardDetailShowsTheCardAndDeletesIt() {
		CardDetailAct detail = detail(card(VALUE_CARD_ID)).get();
		assertEquals("储值卡详情", text(detail, R.id.layoutTitle_tv));
		assertEquals("蓝湾汽车美容", text(detail, R.id.cardDetail_tv_name));
		assertEquals("500.0", text(detail, R.id.cardDetail_tv_remain));
		assertEquals("元", text(detail, R.id.cardDetail_tv_cardtype));
		detail.findViewById(R.id.cardDetail_layout_bill).performClick();
		// The bill row opens BillAct carrying this card's id.
		assertEquals(VALUE_CARD_ID, assertNext(detail, BillAct.class).getLongExtra("cardId", 0));
		detail.findViewById(R.id.cardDetail_layout_other).performClick();
		assertNext(detail, OtherShopsAct.class);

		delete(detail);
		// After a delete the app returns to MainAct with intentTag 1, the card tab, and closes the
		// detail.
		assertEquals(1, assertNext(detail, MainAct.class).getIntExtra("intentTag", 0));
		assertTrue(detail.isFinishing());
		// Of the two cards getCards returned before, only the count card is left.
		assertEquals(1, CardApiService.getInstance().getCardIndex().getCards().size());
	}

	@Test
	public void payOneWashWithTheCountCardBackOnItsDetail() {
		// The controller is kept rather than just the activity, so the pay result can later be
		// delivered to this same detail through newIntent.
		ActivityController<CardDetailAct> detail = detail(card(NUM_CARD_ID));
		detail.get().findViewById(R.id.cardDetail_layout_use).performClick();
		CardUseShopsAct shops = start(assertNext(detail.get(), CardUseShopsAct.class));
		ListView lv = (ListView) shops.findViewById(R.id.cardUseShop_lv);
		// The count card pays at a chosen shop, and three shops accept it.
		assertEquals(3, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(0);
		PayAct pay = start(assertNext(shops, PayAct.class));
		// A count card pays one wash rather than an amount, so no amount screen comes between the
		// shop list and PayAct.
		assertEquals("洗车一次", text(pay, R.id.pay_tv_num));
		type(pay, PAY_PWD);
		assertEquals("已成功向净之道洗车(人民广场店)支付1次洗车款", toast());
		Intent back = assertNext(pay, CardDetailAct.class);
		// The existing detail reloads when it gets the pay result; 10 washes minus one gives "9".
		detail.newIntent(back);
		idle();
		assertEquals("9", text(detail.get(), R.id.cardDetail_tv_remain));
	}

	@Test
	public void payTwentyYuanWithTheValueCardWritesABill() {
		CardDetailAct detail = detail(card(VALUE_CARD_ID)).get();
		detail.findViewById(R.id.cardDetail_layout_use).performClick();
		// A value card goes straight to amount entry, with no shop list.
		PayAct pay = payAmount(start(assertNext(detail, InputPayCountAct.class)), "20");
		assertEquals("洗车:￥20", text(pay, R.id.pay_tv_num));
		// Polls until the shop image is set, so its load has finished before the payment runs.
		waitFor(() -> ((ImageView) pay.findViewById(R.id.pay_img_shop)).getDrawable() != null);
		type(pay, PAY_PWD);
		assertEquals("已成功向蓝湾汽车美容支付洗车款项20元", toast());
		assertNext(pay, CardDetailAct.class);
		// 50000 - 2000 (20 yuan) = 48000.
		assertEquals(48000, card(VALUE_CARD_ID).getCounts());
		// The first bill on page 1 is the payment just made, stored as 2000 hundredths.
		Bill bill = UserApiService.getInstance().getBillList(Card.CARD_TYPE_VALUE, VALUE_CARD_ID, 1).getBills().get(0);
		assertEquals(2000, bill.getConsume());
		assertEquals(Bill.CONSUME_TYPE_WASH, bill.getConsume_type());
	}

	@Test
	public void payWithTheWashCardAtAChosenShop() {
		Card wash = CardApiService.getInstance().getCardIndex().getXt_wash_card();
		CardDetailAct detail = detail(wash).get();
		assertEquals("200.0", text(detail, R.id.cardDetail_tv_remain));
		detail.findViewById(R.id.cardDetail_layout_use).performClick();
		CardUseShopsAct shops = start(assertNext(detail, CardUseShopsAct.class));
		ListView lv = (ListView) shops.findViewById(R.id.cardUseShop_lv);
		// The wash card lists six shops, and row 3 is the shop whose name the amount screen shows.
		assertEquals(6, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(3);
		InputPayCountAct input = start(assertNext(shops, InputPayCountAct.class));
		assertEquals("蓝湾汽车美容", text(input, R.id.pay_tv_name));
		type(payAmount(input, "35"), PAY_PWD);
		assertEquals("已成功向蓝湾汽车美容支付洗车款项35元", toast());
		// 20000 - 3500 (35 yuan) = 16500.
		assertEquals(16500, CardApiService.getInstance().getCardIndex().getXt_wash_card().getCounts());
	}

	@Test
	public void wrongPayPasswordOffersToFindIt() {
		CardDetailAct detail = detail(card(VALUE_CARD_ID)).get();
		detail.findViewById(R.id.cardDetail_layout_use).performClick();
		PayAct pay = payAmount(start(assertNext(detail, InputPayCountAct.class)), "20");
		type(pay, "654321");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("支付密码错误", text(dialog, R.id.mydialog_tv_title));
		// After the refusal the first digit box of the password row is blank again.
		assertEquals("", childText(pay, R.id.pay_layout_pwd, 0));
		// This dialog's cancel button is the path that opens FindPayQuestionAct and closes PayAct.
		dialog.findViewById(R.id.mydialog_btn_cancle).performClick();
		assertNext(pay, FindPayQuestionAct.class);
		assertTrue(pay.isFinishing());
		// The value card still holds 50000, so the refused payment took nothing.
		assertEquals(50000, card(VALUE_CARD_ID).getCounts());
	}

	@Test
	public void scanTheShopQrCodeThenPayAtItsCashier() {
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		idle();
		// With the pay-password flag off, the title-bar pay button only asks to set one; cancel
		// closes the dialog, and the flag is turned on again before the second tap.
		MyUtil.setHasPayPwd(false);
		main.findViewById(R.id.layoutTitle_btn_pay).performClick();
		assertEquals("您尚未设置支付密码，现在设置？", text(ShadowDialog.getLatestDialog(), R.id.mydialog_tv_title));
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_btn_cancle).performClick();
		MyUtil.setHasPayPwd(true);
		main.findViewById(R.id.layoutTitle_btn_pay).performClick();
		CaptureActivity capture = start(assertNext(main, CaptureActivity.class));
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// Robolectric creates no real surface, so calling surfaceCreated on the registered
		// callbacks is what lets CaptureActivity open the camera and start the preview.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(preview.getHolder());
		assertTrue(shadowOf(capture.camera).isPreviewing());
		// A blank frame decodes to nothing, so nothing is started.
		shadowOf(capture.camera).invokePreviewCallback(frame(null));
		idle();
		assertNull(shadowOf(capture).getNextStartedActivity());
		// A frame holding the cashier's code opens ChooseCardAct with that code and closes the
		// scanner.
		shadowOf(capture.camera).invokePreviewCallback(frame(CASHIER_QR));
		idle();
		Intent it = assertNext(capture, ChooseCardAct.class);
		assertEquals(CASHIER_QR, it.getStringExtra("qrCode"));
		assertTrue(capture.isFinishing());

		ChooseCardAct choose = start(it);
		ListView lv = (ListView) choose.findViewById(R.id.chooseCard_listView);
		// At this cashier's shop two cards can pay, and row 0 is the count card with 10 uses left.
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("次卡", text(row, R.id.listitem_shopCardType_tv_name));
		assertEquals("10", text(row, R.id.listitem_shopCardType_tv_remainNum));
		shadowOf(lv).performItemClick(0);
		PayAct pay = start(assertNext(choose, PayAct.class));
		assertEquals("净之道洗车(人民广场店)", text(pay, R.id.pay_tv_name));
		type(pay, PAY_PWD);
		// Paying from ChooseCardAct closes both screens, takes the count card from 10 to 9 and
		// writes a bill whose note names the cashier.
		assertTrue(pay.isFinishing() && choose.isFinishing());
		assertEquals(9, card(NUM_CARD_ID).getTimes());
		assertEquals("收银台101", UserApiService.getInstance().getBillList(Card.CARD_TYPE_NUM, NUM_CARD_ID, 1).getBills().get(0).getNote());

		// A new scanner's back button closes it without scanning.
		CaptureActivity again = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		again.findViewById(R.id.capture_img_back).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void chooseCardAtAShopListsTheCardsUsableThere() {
		// A shop passed with segment_id opens the list without any QR code.
		ChooseCardAct choose = start(new Intent(RuntimeEnvironment.getApplication(), ChooseCardAct.class)
				.putExtra("segment_id", 2L).putExtra("shop", ShopApiService.getInstance().getShopDetail(4, "480", "800")));
		ListView lv = (ListView) choose.findViewById(R.id.chooseCard_listView);
		assertEquals(2, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(0);
		Intent it = assertNext(choose, InputPayCountAct.class);
		// Row 0 hands the shop's id and name on to amount entry.
		assertEquals(4, it.getLongExtra("shopId", 0));
		assertEquals("蓝湾汽车美容", it.getStringExtra("shopName"));
	}

	@Test
	public void billsListThePaymentsAndOpenTheirDetail() {
		// 2050 hundredths is 20.50 yuan, which the list row shows as "-20.5元" and the detail
		// splits into "-20" and ".50".
		CardApiService.getInstance().useValueCard(4, VALUE_CARD_ID, 2050, PAY_PWD, 0);
		BillAct bills = start(new Intent(RuntimeEnvironment.getApplication(), BillAct.class));
		ListView lv = (ListView) bills.findViewById(R.id.bill_lv);
		// Three bills: this payment first, then the seeded ones, with row 1 a credit of "+300.0元".
		assertEquals(3, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("洗车-蓝湾汽车美容-储值卡", text(row, R.id.listitem_bill_tv_name));
		assertEquals("-20.5元", text(row, R.id.listitem_bill_tv_count));
		assertEquals("交易成功", text(row, R.id.listitem_bill_tv_status));
		assertEquals("+300.0元", text(lv.getAdapter().getView(1, null, lv), R.id.listitem_bill_tv_count));

		shadowOf(lv).performItemClick(0);
		BillDetail detail = start(assertNext(bills, BillDetail.class));
		assertEquals("蓝湾汽车美容", text(detail, R.id.billDetail_tv_userName));
		assertEquals("-20", text(detail, R.id.billDetail_tv_consumeY));
		assertEquals(".50", text(detail, R.id.billDetail_tv_consumeM));
		assertEquals("洗车", text(detail, R.id.billDetail_tv_consumeType));
		assertEquals("储值卡", text(detail, R.id.billDetail_tv_cardType));

		// Filtering by cardId and cardType leaves only the count card's one bill.
		BillAct oneCard = start(new Intent(RuntimeEnvironment.getApplication(), BillAct.class)
				.putExtra("cardId", NUM_CARD_ID).putExtra("cardType", Card.CARD_TYPE_NUM));
		lv = (ListView) oneCard.findViewById(R.id.bill_lv);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("充值-净之道洗车(人民广场店)-次卡", text(lv.getAdapter().getView(0, null, lv), R.id.listitem_bill_tv_name));
	}

	@Test
	public void refusedPayments() {
		// amount 0 or empty
		CardDetailAct detail = detail(card(VALUE_CARD_ID)).get();
		detail.findViewById(R.id.cardDetail_layout_use).performClick();
		InputPayCountAct input = start(assertNext(detail, InputPayCountAct.class));
		// An empty amount and then "0" are each refused with a toast, and nothing is started.
		input.findViewById(R.id.pay_btn_ok).performClick();
		assertEquals("请输入支付金额", toast());
		((EditText) input.findViewById(R.id.pay_edt_payConut)).setText("0");
		input.findViewById(R.id.pay_btn_ok).performClick();
		assertEquals("支付金额必须大于0", toast());
		assertNull(shadowOf(input).getNextStartedActivity());

		// an empty card, on its detail and at the shop
		ShopApiService.getInstance().receiveCard(3);
		List<Card> cards = CardApiService.getInstance().getCardIndex().getCards();
		detail = detail(cards.get(cards.size() - 1)).get();
		detail.findViewById(R.id.cardDetail_layout_use).performClick();
		assertEquals("卡内余额不足，请充值", toast());
		assertNull(shadowOf(detail).getNextStartedActivity());
		ChooseCardAct choose = start(new Intent(RuntimeEnvironment.getApplication(), ChooseCardAct.class)
				.putExtra("qrCode", "cashier-501"));
		ListView lv = (ListView) choose.findViewById(R.id.chooseCard_listView);
		// Every value-card row at this cashier is clicked; the empty card is among them, so the
		// insufficient-balance toast shows.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((Card) lv.getAdapter().getItem(i)).getCard_type() == Card.CARD_TYPE_VALUE)
				shadowOf(lv).performItemClick(i);
		assertEquals("卡内余额不足，请充值", toast());
		assertNull(shadowOf(choose).getNextStartedActivity());

		// an unknown QR code
		choose = start(new Intent(RuntimeEnvironment.getApplication(), ChooseCardAct.class).putExtra("qrCode", "no-such-code"));
		// An unknown code is refused with a toast as soon as the screen starts.
		assertEquals("无法识别的收银二维码", toast());

		// no pay password yet
		MyUtil.setHasPayPwd(false);
		detail = detail(card(NUM_CARD_ID)).get();
		detail.findViewById(R.id.cardDetail_layout_use).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("您尚未设置支付密码，现在设置？", text(dialog, R.id.mydialog_tv_title));
		dialog.findViewById(R.id.mydialog_btn_ok).performClick();
		assertEquals(SetPayPwdAct.INTENT_FROM_SET_PAYPWD, assertNext(detail, SetPayPwdAct.class).getIntExtra("intentTag", 0));
	}

	@Test
	public void cardTabLeftBeforeItsFetchFails() {
		CompletableFuture<Void> gate = new CompletableFuture<Void>();
		// Fills every core thread of Manager.singleThread with tasks blocked on the gate, so the
		// card tab's fetch waits in the queue.
		for (int i = ((ThreadPoolExecutor) Manager.singleThread).getCorePoolSize(); i > 0; i--)
			Manager.singleThread.execute(gate::join); // the fetch waits until the tab is left
		// Port 1 refuses connections, so the fetch fails once it runs.
		ApiService.BASE_URL = "http://127.0.0.1:1/";
		// The whole lifecycle runs to destroy while the fetch is still queued.
		Robolectric.buildActivity(MainAct.class, new Intent().putExtra("showIndex", 1)).setup().pause().stop().destroy();
		// Opening the gate lets the failing fetch finish after its screen is gone; the test passes
		// if nothing throws.
		gate.complete(null);
		idle();
	}

	@Test
	public void decimalAmountIsRefused() {
		CardDetailAct detail = detail(card(VALUE_CARD_ID)).get();
		detail.findViewById(R.id.cardDetail_layout_use).performClick();
		InputPayCountAct input = start(assertNext(detail, InputPayCountAct.class));
		((EditText) input.findViewById(R.id.pay_edt_payConut)).setText("12.5");
		input.findViewById(R.id.pay_btn_ok).performClick();
		// "12.5" is refused with the same toast as 0, since only whole yuan are accepted.
		assertEquals("支付金额必须大于0", toast());
		assertNull(shadowOf(input).getNextStartedActivity());
	}

	@Test
	public void payResultCarriesTheCardToItsDetail() {
		CardDetailAct detail = detail(card(VALUE_CARD_ID)).get();
		detail.findViewById(R.id.cardDetail_layout_use).performClick();
		PayAct pay = payAmount(start(assertNext(detail, InputPayCountAct.class)), "20");
		type(pay, PAY_PWD);
		// A new detail is built from the pay result intent and shows 50000 - 2000 = 48000 as
		// "480.0".
		CardDetailAct again = start(assertNext(pay, CardDetailAct.class)); // the first detail may be gone by then
		assertEquals("480.0", text(again, R.id.cardDetail_tv_remain));
	}

	@Test
	public void failedReloadLeavesTheUseRowWorking() {
		Card value = card(VALUE_CARD_ID);
		ActivityController<CardDetailAct> detail = detail(value);
		// With the server unreachable, the pay result's reload fails and shows the net_error
		// toast.
		ApiService.BASE_URL = "http://127.0.0.1:1/";
		detail.newIntent(new Intent().putExtra("card", value).putExtra("isPayResult", true));
		idle();
		assertEquals(detail.get().getString(R.string.net_error), toast());
		detail.get().findViewById(R.id.cardDetail_layout_use).performClick();
		// After the failed reload, the use row still opens amount entry.
		assertNext(detail.get(), InputPayCountAct.class);
	}

	@Test
	public void reusedShopRowShowsItsAddress() {
		CardUseShopsAct shops = start(new Intent(RuntimeEnvironment.getApplication(), CardUseShopsAct.class)
				.putExtra("card", CardApiService.getInstance().getCardIndex().getXt_wash_card()));
		ListView lv = (ListView) shops.findViewById(R.id.cardUseShop_lv);
		// Row 0 gets an empty address, then row 1 is drawn into row 0's recycled view, so its
		// address must be visible again.
		shops.shops.get(0).setAddress("");
		View row = lv.getAdapter().getView(0, null, lv);
		row = lv.getAdapter().getView(1, row, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.listitem_cardUseOther_tv_address).getVisibility());
	}

	@Test
	public void chooseCardShowsTheYuanFraction() {
		// 50000 - 2050 = 47950, shown as "479.5" both in the list row and on the detail.
		CardApiService.getInstance().useValueCard(4, VALUE_CARD_ID, 2050, PAY_PWD, 0);
		ChooseCardAct choose = start(new Intent(RuntimeEnvironment.getApplication(), ChooseCardAct.class)
				.putExtra("segment_id", 2L).putExtra("shop", ShopApiService.getInstance().getShopDetail(4, "480", "800")));
		ListView lv = (ListView) choose.findViewById(R.id.chooseCard_listView);
		// The adapter's item id is the card id.
		assertEquals(VALUE_CARD_ID, lv.getAdapter().getItemId(0));
		assertEquals("479.5", text(lv.getAdapter().getView(0, null, lv), R.id.listitem_shopCardType_tv_remainNum));
		assertEquals("479.5", text(detail(card(VALUE_CARD_ID)).get(), R.id.cardDetail_tv_remain));
	}

	// ---- helpers ----

	private static Card card(long id) {
		// Only getCards is searched, so asking for the wash card's id fails.
		for (Card c : CardApiService.getInstance().getCardIndex().getCards())
			if (c.getId() == id)
				return c;
		throw new AssertionError("no card " + id);
	}

	private static void delete(CardDetailAct detail) {
		// The more button opens a popup whose delete item brings up the confirm dialog; OK sends
		// the delete and idle lets it finish.
		detail.findViewById(R.id.layoutTitle_btn_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.cardDetail_tv_delete).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定删除此会员卡？", text(dialog, R.id.mydialog_tv_title));
		dialog.findViewById(R.id.mydialog_btn_ok).performClick();
		idle();
	}

	private static ActivityController<CardDetailAct> detail(Card card) {
		// setup runs create, start and resume; idle then lets the detail's own fetches finish.
		ActivityController<CardDetailAct> c = Robolectric.buildActivity(CardDetailAct.class,
				new Intent(RuntimeEnvironment.getApplication(), CardDetailAct.class).putExtra("card", card)).setup();
		idle();
		return c;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T start(Intent it) {
		try {
			// The class is taken from the intent's component, so the intent must name an explicit
			// component or getComponent() returns null.
			Class<T> c = (Class<T>) Class.forName(it.getComponent().getClassName());
			T a = Robolectric.buildActivity(c, it).setup().get();
			idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Intent assertNext(Activity a, Class<?> expected) {
		// getNextStartedActivity removes the intent it returns, so a second call on the same
		// activity sees the next start or null.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", it);
		assertEquals(expected.getName(), it.getComponent().getClassName());
		return it;
	}

	private static PayAct payAmount(InputPayCountAct input, String yuan) {
		((EditText) input.findViewById(R.id.pay_edt_payConut)).setText(yuan);
		input.findViewById(R.id.pay_btn_ok).performClick();
		return start(assertNext(input, PayAct.class));
	}

	/** Taps the digits on the pay keypad as a finger would, then lets the payment run. */
	private static void type(Activity a, String digits) {
		// Each digit is matched to the key whose first code is the char's code, for example '1' is
		// 49; a digit with no key is skipped without error.
		KeyboardView kv = (KeyboardView) a.findViewById(R.id.keyboard_view);
		for (char ch : digits.toCharArray())
			for (Keyboard.Key k : kv.getKeyboard().getKeys())
				if (k.codes[0] == ch) {
					// Key coordinates are inside the keyboard's padding, so the padding is added
					// to hit the key's centre.
					float x = k.x + k.width / 2f + kv.getPaddingLeft(), y = k.y + k.height / 2f + kv.getPaddingTop();
					long t = SystemClock.uptimeMillis();
					// A down event and an up event 50 ms later form one tap at the same point.
					kv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					kv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				}
		idle();
	}

	/** A 640x480 NV21 preview frame, blank or holding the QR code of text. */
	private static byte[] frame(String text) {
		// NV21 holds 640 * 480 = 307200 luma bytes plus half that for chroma, 460800 in all; 128
		// is neutral chroma and 230 a light grey background.
		byte[] f = new byte[640 * 480 * 3 / 2];
		Arrays.fill(f, (byte) 128);
		Arrays.fill(f, 0, 640 * 480, (byte) 230);
		if (text != null) {
			try {
				// The 300 x 300 code is centred with x offset (640 - 300) / 2 = 170 and y offset
				// (480 - 300) / 2 = 90; dark modules get luma 20.
				BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
				for (int y = 0; y < 300; y++)
					for (int x = 0; x < 300; x++)
						if (m.get(x, y))
							f[(y + 90) * 640 + x + 170] = 20;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return f;
	}

	private static void assertRow(ListView lv, int pos, String name, String remain, int bg) {
		View row = lv.getAdapter().getView(pos, null, lv);
		assertEquals(name, text(row, R.id.listitem_cardList_tv_name));
		assertEquals(remain, text(row, R.id.listitem_cardList_tv_remain));
		// getCreatedFromResId shows which drawable resource the row background came from.
		assertEquals(bg, shadowOf(row.findViewById(R.id.listitem_cardList_img_bg).getBackground()).getCreatedFromResId());
	}

	private static String childText(Activity a, int layoutId, int child) {
		// Reads the text of the child at the given index inside the layout with that id.
		return ((TextView) ((android.view.ViewGroup) a.findViewById(layoutId)).getChildAt(child)).getText().toString();
	}
}
