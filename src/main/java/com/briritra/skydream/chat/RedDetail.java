/*
 * Shows who took a red packet. The packet id from the intent's "id" extra is appended to the
 * detail URL and fetched off the main thread with the saved cookie. ListChat.parseList then reads
 * each taker's "n" and "m" values into the two text lines of a list row.
 */
package com.briritra.skydream.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.briritra.skydream.MyApplication;
import com.briritra.skydream.R;
import com.briritra.skydream.network.ConnNet;

import java.util.List;
import java.util.Map;

/**
 * 红包领取详情
 */
public class RedDetail extends Activity {

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		listView = (ListView) findViewById(R.id.list);
		// The id is appended as is; a missing "id" extra becomes the text "null" in the query.
		final String path = "http://api.redpacket.example:8080/appapi/red_detail.php?rid=" + getIntent().getStringExtra("id");
		final String cookie = ((MyApplication) getApplication()).getCookie();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = ConnNet.requestByGet(path, cookie);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDetail(result);
					}
				});
			}
		}).start();
	}

	private void showDetail(String result) {
		List<Map<String, Object>> takers = ListChat.parseList(this, result, "n", "m");
		// A failed or unusable reply leaves the list empty; for an empty body, parseList has
		// already shown the failure toast.
		if (takers != null) {
			listView.setAdapter(new SimpleAdapter(this, takers, android.R.layout.simple_list_item_2,
					new String[] { "n", "m" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		}
	}
}
