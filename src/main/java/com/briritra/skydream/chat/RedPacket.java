/*
 * Shows the red packets of one chat room, lets the user open them, and counts down to the next
 * wave. A worker thread fetches the room's packet list and posts message 0. The handler then
 * parses the JSON into six parallel winner lists, `ids` and `dataList` (all indexed by row
 * position) and starts a one-second countdown that reloads the list when it reaches zero. Tapping
 * a row builds a popup and fetches that packet's state (message 1). Tapping the packet image in
 * the popup fetches the amount (message 2) while a 3D flip plays, and the amount appears when both
 * have finished. Server replies pass from worker threads to the UI thread through the result
 * fields, and each message code tells the handler which field to read.
 */
package com.briritra.skydream.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.skydream.MyApplication;
import com.briritra.skydream.R;
import com.briritra.skydream.network.ConnNet;
import com.briritra.skydream.utils.Rotate3dAnimation;
import com.briritra.skydream.webviews.WebViews;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedPacket extends Activity implements View.OnClickListener {

	private ListView listView;
	
	private MyApplication app;
	
	private final String TAG = "RedPacket123";
	
	private String listResult; //服务器返回值
	private String redResult; //打开一个红包的服务器返回值
	private String redNumberResult; //获取红包金额的服务器返回值
	private String redRoom; //该聊天室的id
	private String redNumber; //打开的红包金额的最终显示值
	private String errorCode;
	
	private ImageView ivOpen; //打开的红包图片
	private ImageView ivAd;
	private TextView tvRedNumber; //红包上的显示金额
	private TextView tvTime; //红包时间倒计时
	
	private Button btnRefresh;
	
	private PopupWindow popupWindow;
	private MyAdapter adapter;
	
	private Rotate3dAnimation animation;
	
	/**
	 * Parallel lists, so index i of each matches row i of dataList and ids; they are filled only
	 * for entries with a non-empty name.
	 */
	private List<String> cn1s,cm1s, cn2s,cm2s, cn3s,cm3s;
	private List<String> names,descriptions,time,ids;
	private List<Map<String, Object>> dataList;
	
	/**
	 * An empty string means no ad image or no ad link; both are overwritten by every parse that
	 * gets past reading them.
	 */
	private String adImgUrl = "" ,adUrl = "";
	
	private long recLen; //下一波红包倒计时(秒)
	/**
	 * Null until the first countdown starts; the refresh button and onDestroy cancel it.
	 */
	private Timer timer = null;
	
	private Context mContext = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_red_packet);
		String title = getIntent().getStringExtra("title");
		// The room id goes into the gid query of the list request.
		redRoom = getIntent().getStringExtra("id");
		
		// A translucent status bar is requested only on API 19 and later, where the flag exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		app = (MyApplication) getApplication();
		listView = (ListView) findViewById(R.id.lv_redpacket);
		Button back = (Button) findViewById(R.id.back_lvRedPacket);
		TextView tvTitle = (TextView) findViewById(R.id.tv_red);
		tvTime = (TextView) findViewById(R.id.texttime);
		btnRefresh = (Button) findViewById(R.id.red_refresh);
		tvTitle.setText(title);
		// The lists must exist before the first parse, because parseData clears and fills them
		// rather than creating them.
		cn1s = new ArrayList<String>();
		cm1s = new ArrayList<String>();
		cn2s = new ArrayList<String>();
		cm2s = new ArrayList<String>();
		cn3s = new ArrayList<String>();
		cm3s = new ArrayList<String>();
		ids = new ArrayList<String>();
		dataList = new ArrayList<Map<String, Object>>();
		sendRequest();
		back.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
	}

	private void sendRequest() {
		// Detaching the adapter leaves the list empty while the request is in flight, and also
		// when the reply is not usable.
		listView.setAdapter(null);
		final String path = "http://api.redpacket.example:8080/appapi/red_chat.php?gid=" + redRoom; // 请求地址
		// The cookie is read on the UI thread before the worker starts, and the worker captures it
		// as a final local.
		final String cookie = app.getCookie();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The reply is handed over through listResult; message 0 tells the UI thread to
				// parse it.
				listResult = ConnNet.requestByGet(path, cookie);
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
			}
		}).start();
	}

	public void parseData() {
		try {
			// On an empty or null reply the lists keep their old content and recLen is not reset,
			// so the countdown that follows resumes from the old value.
			if (TextUtils.isEmpty(listResult)) {
				Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
			} else {
				JSONObject jo = new JSONObject(listResult);
				// getString throws if a key is missing, which lands in the catch and shows the
				// failure toast; img and url are read before s is checked.
				String s = jo.getString("s");
				adImgUrl = jo.getString("img");
				adUrl = jo.getString("url");
				// Only s equal to "1" rebuilds the list; any other value leaves the adapter
				// detached, so nothing is shown.
				if ("1".equals(s)) {
					cn1s.clear();
					cn2s.clear();
					cn3s.clear();
					cm1s.clear();
					cm2s.clear();
					cm3s.clear();
					ids.clear();
					dataList.clear();
					// Reset so that a reply without a countdown entry starts no countdown.
					recLen = 0;
					JSONArray ja = jo.getJSONArray("v");
					int length = ja.length();
					for (int i = 0; i < length; i++) {
						JSONObject jb = ja.getJSONObject(i);
						String t = jb.getString("t");
						String cn1 = jb.getString("cn1");
						String cm1 = jb.getString("cm1");
						String cn2 = jb.getString("cn2");
						String cm2 = jb.getString("cm2");
						String cn3 = jb.getString("cn3");
						String cm3 = jb.getString("cm3");
						String descriptions = jb.getString("d");
						String names = jb.getString("n");
						String id = jb.getString("id");
						// An entry with an empty name carries the seconds to the next wave in t
						// instead of a packet; with several such entries the last one wins. A
						// non-numeric t throws, and the adapter is then never set.
						if (!"".equals(names)) {
							cn1s.add(cn1);
							cn2s.add(cn2);
							cn3s.add(cn3);
							cm1s.add(cm1);
							cm2s.add(cm2);
							cm3s.add(cm3);
							ids.add(id);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("time", t);
							map.put("info", names + "\n快来领取");
							map.put("info2", "星河红包 - " + descriptions);
							dataList.add(map);
						} else {
							recLen = Long.parseLong(t);
						}
					}
					String[] from = { "time", "info", "info2" };
					int[] to = { R.id.time_redpacket, R.id.info_redpacket,
							R.id.info2_redpacket };
					// A fresh adapter is built on each successful parse over the refilled shared
					// lists.
					adapter = new MyAdapter(mContext, dataList,R.layout.redpacket_item, from, to);
					listView.setAdapter(adapter);
					// Jumps toward the end of the list, so the newest packets are in view.
					listView.setSelection(adapter.getCount());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs on the UI thread and dispatches on three codes: 0 is the list reply, 1 is the
	 * packet-state reply, 2 is the amount reply.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				parseData();
				// Called after every list reply, including failed ones, so recLen decides whether
				// a countdown runs.
				redCountDown();
				break;
			case 1:
				// The popup views were assigned by showPopWindow just before this request was
				// sent. State "1" shows the unopened image; any other state hides it and shows v
				// as text in its place.
				if(TextUtils.isEmpty(redResult)){
					Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject jo = new JSONObject(redResult);
						String s = jo.getString("s");
						final String v = jo.getString("v");
						if("1".equals(s)){
							ivOpen.setVisibility(View.VISIBLE);
						}else{
							ivOpen.setVisibility(View.GONE);
							tvRedNumber.setText(v);
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				// An empty reply shows the toast and leaves the flip to finish without setting any
				// text.
				if(TextUtils.isEmpty(redNumberResult)){
					Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
					break;
				}else{
					try {
						JSONObject ja = new JSONObject(redNumberResult);
						String s = ja.getString("s");
						if("1".equals(s)){
							final String red = ja.getString("v");
							redNumber = red;
							// This listener is replaced a few lines below, before the 600 ms flip
							// can end, so the final text comes from the redNumber field set here.
							// When s is not "1", redNumber keeps whatever it held before.
							animation.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									tvRedNumber.setText("");
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									ivOpen.clearAnimation();
									ivOpen.setVisibility(View.GONE);
									tvRedNumber.setText(red);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				Animation.AnimationListener listener = new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						tvRedNumber.setText("");
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						ivOpen.clearAnimation();
						ivOpen.setVisibility(View.GONE);
						tvRedNumber.setText(redNumber);
					}
				};
				animation.setAnimationListener(listener);
				// The reply may arrive after the 600 ms flip has already ended; the end callback
				// is then run by hand so the amount still appears. If the reply comes first, the
				// listener runs when the flip ends.
				if (animation.hasEnded()) {
					listener.onAnimationEnd(animation);
				}
				break;
			default:
				break;
			}

		}
	};
	
	/**
	 * A daemon Timer first fires after 1 s and then every 1 s, and each tick is moved onto the UI
	 * thread. Example: 3725 s becomes 3724 s, which shows as 1 h, (3724-3600)/60 = 2 min and
	 * 3724-3600-120 = 4 s.
	 */
	private void redCountDown() {
		if(recLen > 0){
			tvTime.setVisibility(View.VISIBLE);
			timer = new Timer(true);
			TimerTask task = new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							recLen--;
							long hour = recLen / 3600;
							long min = (recLen - hour*3600)/60;
							long sec = recLen - hour*3600 - min*60;
							tvTime.setText("下一波红包来袭倒计时:" + hour + "时" + min + "分" + sec + "秒");
							// At zero the timer stops and the list reloads; the new reply may
							// start the next countdown.
							if (recLen < 1) {
								timer.cancel();
								tvTime.setVisibility(View.GONE);
								sendRequest();
							}
						}
					});
				}
			};
			timer.schedule(task, 1000, 1000);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_lvRedPacket:
			finish();
			break;
		case R.id.red_refresh:
			// Stops the running countdown, so a second timer started by the coming reply does not
			// decrement recLen alongside it.
			if(timer != null){
				timer.cancel();
				tvTime.setVisibility(View.GONE);
			}
			sendRequest();
			// This local shadows the timer field and only throttles the button: it is disabled
			// while ticks arrive and re-enabled after 3 s.
			CountDownTimer timer = new CountDownTimer(3000, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					btnRefresh.setClickable(false);
					btnRefresh.setText("请稍等");
					
				}
				
				@Override
				public void onFinish() {
					btnRefresh.setText("刷新");
					btnRefresh.setClickable(true);
					
				}
			};
			timer.start();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new popup on each row tap and reassigns ivOpen, tvRedNumber and animation, which
	 * handler codes 1 and 2 use afterwards. position picks the packet id.
	 */
	private void showPopWindow(int position) {
		View contentView = getLayoutInflater().inflate(
				R.layout.redpacket_popwindow, null);

		// Full-screen, focusable and outside-touchable, over a black background with alpha 0x55.
		popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x55000000);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setAnimationStyle(R.style.mypopwindow_style);

		ivOpen = (ImageView) contentView.findViewById(R.id.ib_redpop);
		ImageButton ib_delete = (ImageButton) contentView.findViewById(R.id.ib_delete);
		tvRedNumber = (TextView) contentView.findViewById(R.id.tv_rednumber);
		ivAd = (ImageView) contentView.findViewById(R.id.iv_redAd);
		// The ad image is downloaded off the UI thread and set through ivAd.post; a failed
		// download sets a null bitmap.
		if(!adImgUrl.equals("")){
			ivAd.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				public void run() {
					final Bitmap bitmapAd = getPicture(adImgUrl);
					ivAd.post(new Runnable() {
                        @Override
                        public void run() {
                        	
                            ivAd.setImageBitmap(bitmapAd);
                        }
					});
				}
			}).start();
		}
		// The bitmap is decoded only for its width; half of it is passed to the rotation
		// animation.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red_btn);
		animation = new Rotate3dAnimation(1, 0, 270, bitmap.getWidth()/2.0f, 0.0f);
		
		ivOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(){
					public void run() {
						// act=1 asks for the amount of the packet behind the tapped row; the reply
						// is handled as message 2.
						String path = "http://api.redpacket.example:8080/appapi/red_chatget.php?act=1&rid=" + ids.get(position);
						redNumberResult = ConnNet.requestByGet(path,app.getCookie());
						Message message = new Message();
						message.what = 2;
						handler.sendMessage(message);
					}
				}.start();
				// fillAfter holds the rotated frame until the end callback clears the animation
				// and hides the image.
				animation.setFillAfter(true);
				animation.setDuration(600);
				ivOpen.startAnimation(animation);
				
			}
		});
		
		ib_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nulled after dismissing; the next row tap creates a new popup.
				if(popupWindow != null && popupWindow.isShowing()){
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});
		
		ivAd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ad taps do nothing when the list reply had an empty url.
				if(!adUrl.equals("")){
					Intent intent = new Intent(RedPacket.this,WebViews.class);
					intent.putExtra("url", adUrl);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the countdown, empties the shared lists and drops pending handler messages, so
		// queued replies are not applied to this screen.
		if (timer != null) {
			timer.cancel();
		}
		cn1s.clear();
		cm1s.clear();
		cn2s.clear();
		cm2s.clear();
		cn3s.clear();
		cm3s.clear();
		ids.clear();
		dataList.clear();
		handler.removeMessages(0);
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Returns null on any exception, or when decodeStream cannot decode the stream; callers pass
	 * the result straight to setImageBitmap.
	 */
	private Bitmap getPicture(String path) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(path);
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * SimpleAdapter fills time, info and info2 from dataList; getView adds up to three winner
	 * lines taken from the parallel lists at the same position.
	 */
	private class MyAdapter extends SimpleAdapter {
		private Context context;

		private MyAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			final TextView redpacket = (TextView) view.findViewById(R.id.info_redpacket);
			final TextView tv_lookfor = (TextView) view.findViewById(R.id.tv_lookford);
			TextView tv1 = (TextView) view.findViewById(R.id.tv1_reditem);
			TextView tv2 = (TextView) view.findViewById(R.id.tv2_reditem);
			TextView tv3 = (TextView) view.findViewById(R.id.tv3_reditem);
			
			// Each line shows the winner name in blue and the amount in red and is hidden when the
			// name is empty; the details link depends only on the first winner.
			if(!cn1s.get(position).equals("")){
				tv1.setVisibility(View.VISIBLE);
				tv_lookfor.setVisibility(View.VISIBLE);
				SpannableStringBuilder builder1 =new SpannableStringBuilder(cn1s.get(position));  
		        SpannableStringBuilder builder2 =new SpannableStringBuilder(cm1s.get(position));
		        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);  
		        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED); 
		        builder1.setSpan(blueSpan, 0, cn1s.get(position).length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        builder2.setSpan(redSpan, 0, cm1s.get(position).length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        tv1.setText("手最快\b");
		        tv1.append(builder1);
		        tv1.append("\b领取了红包\b");
		        tv1.append(builder2);
			}else{
				tv1.setVisibility(View.GONE);
				tv_lookfor.setVisibility(View.GONE);
			}
			if(!cn2s.get(position).equals("")){
				tv2.setVisibility(View.VISIBLE);
				SpannableStringBuilder builder3 =new SpannableStringBuilder(cn2s.get(position));  
		        SpannableStringBuilder builder4 =new SpannableStringBuilder(cm2s.get(position));
		        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);  
		        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
		        builder3.setSpan(blueSpan, 0, cn2s.get(position).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        builder4.setSpan(redSpan, 0, cm2s.get(position).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        tv2.setText("手气最佳\b");
		        tv2.append(builder3);
		        tv2.append("\b领取了红包\b");
		        tv2.append(builder4);
			}else{
				tv2.setVisibility(View.GONE);
			}
			if(!cn3s.get(position).equals("")){
				tv3.setVisibility(View.VISIBLE);
				SpannableStringBuilder builder5 =new SpannableStringBuilder(cn3s.get(position));  
		        SpannableStringBuilder builder6 =new SpannableStringBuilder(cm3s.get(position));  
		        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);  
		        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
		        builder5.setSpan(blueSpan, 0, cn3s.get(position).length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        builder6.setSpan(redSpan, 0, cm3s.get(position).length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        tv3.setText("幸运星\b");
		        tv3.append(builder5);
		        tv3.append("\b领取了红包\b");
		        tv3.append(builder6);
			}else{
				tv3.setVisibility(View.GONE);
			}
			// Opens the popup for this row, then asks the server for this packet's state on a
			// worker thread (message 1).
			redpacket.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPopWindow(position);
					// popupWindow is non-null here because showPopWindow has just assigned it.
					popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
					final String path = "http://api.redpacket.example:8080/appapi/red_chatget.php?rid=" + ids.get(position);
					new Thread() {
						public void run() {
							try {
								redResult = ConnNet.requestByGet(path,app.getCookie());
								Message meg = new Message();
								meg.what = 1;
								handler.sendMessage(meg);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}.start();
				}
			});
			// Opens RedDetail with the row's packet id.
			tv_lookfor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, RedDetail.class);
					intent.putExtra("id", ids.get(position));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
				}
			});
			return view;
		}
	}
}
