package com.briritra.skydream.chat;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.briritra.skydream.MyApplication;
import com.briritra.skydream.R;
import com.briritra.skydream.network.ConnNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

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
		try {
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(this, "请求数据失败", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject jo = new JSONObject(result);
			if ("1".equals(jo.getString("s"))) {
				List<Map<String, Object>> takers = new ArrayList<Map<String, Object>>();
				JSONArray ja = jo.getJSONArray("v");
				for (int i = 0; i < ja.length(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("n", ja.getJSONObject(i).getString("n"));
					map.put("m", ja.getJSONObject(i).getString("m"));
					takers.add(map);
				}
				listView.setAdapter(new SimpleAdapter(this, takers, android.R.layout.simple_list_item_2,
						new String[] { "n", "m" }, new int[] { android.R.id.text1, android.R.id.text2 }));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
