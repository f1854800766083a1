package com.briritra.skydream.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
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
 * 公共红包聊天室列表
 */
public class ListChat extends Activity {

	private ListView listView;
	private List<Map<String, Object>> rooms = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		listView = (ListView) findViewById(R.id.list);
		final String cookie = ((MyApplication) getApplication()).getCookie();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = ConnNet.requestByGet("http://api.redpacket.example:8080/appapi/red_room.php", cookie);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRooms(result);
					}
				});
			}
		}).start();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ListChat.this, RedPacket.class);
				intent.putExtra("title", (String) rooms.get(position).get("n"));
				intent.putExtra("id", (String) rooms.get(position).get("id"));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
			}
		});
	}

	private void showRooms(String result) {
		try {
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(this, "请求数据失败", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject jo = new JSONObject(result);
			if ("1".equals(jo.getString("s"))) {
				JSONArray ja = jo.getJSONArray("v");
				for (int i = 0; i < ja.length(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", ja.getJSONObject(i).getString("id"));
					map.put("n", ja.getJSONObject(i).getString("n"));
					rooms.add(map);
				}
				listView.setAdapter(new SimpleAdapter(this, rooms, android.R.layout.simple_list_item_1,
						new String[] { "n" }, new int[] { android.R.id.text1 }));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
