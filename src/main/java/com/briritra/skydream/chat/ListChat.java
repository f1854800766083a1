/*
 * Lists the public red-packet chat rooms. A background thread fetches the room list with the saved
 * login cookie. The UI thread then parses the reply through parseList and binds each room's "n"
 * value to a list row. Tapping a row opens RedPacket with that room's name and id. RedDetail also
 * uses parseList, since its reply has the same s/v shape.
 */
package com.briritra.skydream.chat;

import android.app.Activity;
import android.content.Context;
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
	/**
	 * Starts empty and is replaced as a whole only when a reply parses, so the click handler
	 * always indexes the list the adapter was built from.
	 */
	private List<Map<String, Object>> rooms = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		listView = (ListView) findViewById(R.id.list);
		final String cookie = ((MyApplication) getApplication()).getCookie();
		// The request blocks, so it runs off the main thread. Its result comes back through
		// runOnUiThread, because only the UI thread may set the adapter or show the failure toast.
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
				// position indexes rooms directly; this is correct because the SimpleAdapter was
				// built from this same list.
				intent.putExtra("title", (String) rooms.get(position).get("n"));
				intent.putExtra("id", (String) rooms.get(position).get("id"));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
			}
		});
	}

	private void showRooms(String result) {
		List<Map<String, Object>> list = parseList(this, result, "id", "n");
		// A null result means a toast was already shown or the reply was unusable; in either case
		// the rows already on screen stay.
		if (list != null) {
			rooms = list;
			listView.setAdapter(new SimpleAdapter(this, rooms, android.R.layout.simple_list_item_1,
					new String[] { "n" }, new int[] { android.R.id.text1 }));
		}
	}

	/**
	 * 取红包接口返回列表"v"中每项的keys，请求失败时提示，没有列表时返回null
	 */
	static List<Map<String, Object>> parseList(Context context, String result, String... keys) {
		// For example, the reply {"s":"1","v":[{"id":"7","n":"Room A"}]} with keys id and n yields
		// one map {id=7, n=Room A}. An "s" other than "1" returns null without a toast. A
		// malformed body or an item lacking a key throws inside the try and also returns null.
		try {
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(context, "请求数据失败", Toast.LENGTH_SHORT).show();
				return null;
			}
			JSONObject jo = new JSONObject(result);
			if ("1".equals(jo.getString("s"))) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				JSONArray ja = jo.getJSONArray("v");
				for (int i = 0; i < ja.length(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					for (String key : keys) {
						// Android's JSONObject.getString turns numbers into text, so every value
						// stored is a String, which the casts in the click handler depend on.
						map.put(key, ja.getJSONObject(i).getString(key));
					}
					list.add(map);
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
