/*
 * Shows the agreement page from a fixed web address in a WebView on a plain Activity, outside the
 * BaseAct setup, and closes when its close button is tapped.
 */
package com.sellerix.xiteng.act;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.sellerix.xiteng.R;

public class AgreementAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_agreement);
		WebView webView = (WebView) findViewById(R.id.agreement_webView);
		webView.loadUrl("http://www.vendor.example/wap/common/agreement.html");
		findViewById(R.id.agreement_btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
