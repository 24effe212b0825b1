/*
 * Shows a full-screen dashboard dialog with a side menu, built from the game config's mob menu,
 * beside a child pager fragment whose pages are web fragments. onCreateView inflates the tablet or
 * phone layout and records the orientation. initViewLayout then finds the views, initFragment
 * attaches the pager and loads pages from the "data" argument, and setUpListener builds the menu,
 * marks the selected item and wires the close, back and item-click handlers. currentPage is shared
 * by loadUrls, the pager adapter, the web event listener and the page-change listener. Menu badges
 * are kept in step with NotificationUtils ids by showNtf and hideNtf, driven by a local broadcast
 * receiver that is active only between onResume and onPause.
 */
package com.caldaza.gui.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.caldaza.CaldaZaHelper;
import com.caldaza.R;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CaldaZaPagerFragment;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.gui.view.adapter.DashboardMenuAdapter;
import com.caldaza.listener.RecyclerItemClickListener;
import com.caldaza.model.Game;
import com.caldaza.model.ItemMenuDashboard;
import com.caldaza.model.MobMenuItem;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Res;
import com.caldaza.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard dialog showing the menu items (news event, giftcode, report bug, ...) and their web content.
 */
public class CaldaZaDashboardNewDialog extends DialogFragment {

	public static final String TAG = "CaldaZaDashboardNewDialog";

	private LinearLayout layoutMainDashboard;
	private View layoutTmp;
	private View layoutChildContent;
	private TextView txtTitle;
	private ImageView btnClose;
	private RecyclerView mRecycleView;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Positions reported by the RecyclerView click listener are used directly as indices into this
	 * list, so its order must match what the menu adapter shows.
	 */
	private List<ItemMenuDashboard> listItemMenuDashboard = new ArrayList<>();
	private CaldaZaPagerFragment fragContent;
	private final String TAG_FRAGMENT = "fragment_webview";
	private ProgressBar circleProgressBar;

	private boolean isTabletSize;
	private View rootView;
	private boolean isLandscape;
	/**
	 * KEY_DATA holds a JSON array string of page objects, read by initFragment. ID_PRIORITY holds
	 * the menu id to preselect, read in onCreateView.
	 */
	public static String KEY_DATA = "data";
	public static String KEY_ICON = "icon";
	public static String KEY_ID = "parent_id";
	public static String ID_PRIORITY = "id_priority";
	public static String KEY_SHOW = "key_show";
	private String data;
	private MobPagerAdapter adapter;
	/**
	 * Index of the pager page treated as visible. It is set by loadUrls and onPageSelected, and
	 * compared with each web view's tag, which setItems sets to the page index as a string.
	 */
	private int currentPage;
	/**
	 * Stays 0 when the ID_PRIORITY argument is absent, so setUpListener then looks for menu id 0;
	 * the lowest-priority fallback runs only when -1 is passed.
	 */
	private int idPriority;
	/**
	 * Static, so it is shared by every instance. It is set true on create and by the news-event
	 * handler, and false by the close button and the bug, giftcode and other handlers.
	 */
	public static boolean isDashBoard = true;

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Any broadcast carrying this extra hides the progress bar, whatever its category.
	 */
	public static final String CLOSE_PROGRESS_BAR = "close_progress_bar";

	public CaldaZaDashboardNewDialog() {
		super();
	}

	public interface EventListener {
		public void onDismissDashboard();
	}

	EventListener eventListener;

	/**
	 * Every dismissal path (close button, background tap, back key) ends here, so the listener is
	 * told once per dismissal.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (eventListener != null) {
			eventListener.onDismissDashboard();
		}

	}

	/**
	 * The call order below matters: initViewLayout must run first, because initFragment needs
	 * layoutChildContent's id and setUpListener needs txtTitle, btnClose and mRecycleView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/** set resource id tablet, mobile portrait, mobile landscape view */
		isTabletSize = getResources().getBoolean(R.bool.isTablet);
		if (isTabletSize) {
			rootView = inflater.inflate(R.layout.dialog_dashboard_new_tablet, container, false);
		} else {
			rootView = inflater.inflate(R.layout.dialog_dashboard_new, container, false);
		}

		try {
			// If the lookup throws, isLandscape keeps its prior value, which is false on a new
			// instance.
			int rotationConfig = DeviceUtils.getScreenOrientation(rootView.getContext());
			if (rotationConfig == Configuration.ORIENTATION_LANDSCAPE) {
				isLandscape = true;
			} else {
				isLandscape = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/** set full screen and custom animation dialog content */
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DashBoardDialogAnimation;

		isDashBoard = true;

		// Checking get() for null separates an absent key from a stored 0; getArguments() itself
		// must be non-null here.
		if (getArguments().get(ID_PRIORITY) != null) {
			idPriority = getArguments().getInt(ID_PRIORITY);
		}

		/** display ui */
		initViewLayout();

		/** load fragment to display webview */
		initFragment();

		/** set other properties for display all dashboard menu items and display items */
		setUpListener(idPriority);
		return rootView;
	}

	/**
	 * Walks the menu backwards and drops hidden items, so config [A shown, B hidden, C shown]
	 * yields [C, A].
	 */
	private List<ItemMenuDashboard> getDataItemDashboard(ArrayList<MobMenuItem> menuItems) {
		List<ItemMenuDashboard> listItemDashboard = new ArrayList<>();
		for (int i = menuItems.size() - 1; i >= 0; i--) {
			ItemMenuDashboard itemMenuDashboard = setDataToItemMenuDashboard(menuItems.get(i));
			if (itemMenuDashboard.isShow()) {
				listItemDashboard.add(itemMenuDashboard);
			}
		}
		return listItemDashboard;
	}

	/**
	 * Copies the menu fields and sets a badge from pending notifications: menu 1 for ids 2 or 3,
	 * menu 4 for ids 4 or 5, menu 6 for ids 6 or 7. showNtf and hideNtf use the same mapping.
	 */
	private ItemMenuDashboard setDataToItemMenuDashboard(MobMenuItem mobMenuItem) {
		ItemMenuDashboard itemMenuDashboard = new ItemMenuDashboard();
		int idMenu = mobMenuItem.getId();
		itemMenuDashboard.setId_menu(idMenu);
		itemMenuDashboard.setTitle_menu(mobMenuItem.getTitle());
		itemMenuDashboard.setSubId_menu(mobMenuItem.getSubMenu());
		itemMenuDashboard.setPriority(mobMenuItem.getPriority());
		itemMenuDashboard.setUrlIcon(mobMenuItem.getIcon());
		itemMenuDashboard.setUrlIconActive(mobMenuItem.getIconActive());
		itemMenuDashboard.setShow(mobMenuItem.isShow());
		itemMenuDashboard.setOpenLink(mobMenuItem.getOpenLink());
		itemMenuDashboard.setOpenType(mobMenuItem.getOpenType());

		if ((NotificationUtils.hasNtf(getActivity(), 2) || NotificationUtils.hasNtf(getActivity(), 3)) && idMenu == 1) {
			itemMenuDashboard.setHasNtf(true);
		}
		if ((NotificationUtils.hasNtf(getActivity(), 5) || NotificationUtils.hasNtf(getActivity(), 4)) && idMenu == 4) {
			itemMenuDashboard.setHasNtf(true);
		}
		if ((NotificationUtils.hasNtf(getActivity(), 7) || NotificationUtils.hasNtf(getActivity(), 6)) && idMenu == 6) {
			itemMenuDashboard.setHasNtf(true);
		}
		return itemMenuDashboard;
	}

	/**
	 * Listeners are registered before the pager is added through the child fragment manager into
	 * layoutChildContent. If creation fails, the method returns without touching the data
	 * argument.
	 */
	private void initFragment() {
		try {
			fragContent = new CaldaZaPagerFragment(getActivity());

			fragContent.addOnPageChangeListener(mOnPageChangeListener);
			fragContent.setWebEventListener(mWebEventListener);

			getChildFragmentManager().beginTransaction()
					.add(layoutChildContent.getId(), fragContent, TAG_FRAGMENT).commit();
		} catch (final Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			// A missing or non-JSON argument throws here and goes to the catch branch instead of
			// reaching loadUrls.
			data = getArguments().getString(KEY_DATA);
			Log.d(TAG, "data : " + data);
			JSONArray items = new JSONArray(data);
			loadUrls(items);
		} catch (Exception e) {
			try {
				try {
					performOnItemClick(0);
				} catch (IndexOutOfBoundsException | NullPointerException indexE) {
					performOnItemClick(0);
					e.printStackTrace();
				}
			} catch (Exception nullE) {
				nullE.printStackTrace();
			}

		}
	}

	private void performOnItemClick(int position) {
	}

	/**
	 * display app layout
	 */
	public void initViewLayout() {
		try {
			// layoutMainDashboard is looked up only on tablets or in landscape and stays null
			// otherwise; setUpListener uses it only under the same condition.
			if (isTabletSize || isLandscape) {
				layoutMainDashboard = (LinearLayout) rootView.findViewById(R.id.layout_main_dashboard);
			}
			layoutTmp = rootView.findViewById(R.id.layout_tmp);
			layoutChildContent = rootView.findViewById(R.id.layout_child_content);
			txtTitle = (TextView) rootView.findViewById(R.id.title_item);
			btnClose = (ImageView) rootView.findViewById(R.id.btn_close);
			mRecycleView = (RecyclerView) rootView.findViewById(R.id.recycleview_menu);
			layoutManager = new LinearLayoutManager(getActivity());
			mRecycleView.setLayoutManager(layoutManager);
			circleProgressBar = (ProgressBar) rootView.findViewById(R.id.circle_progress_bar);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private DashboardMenuAdapter menuAdapter;

	/**
	 * event click all item component
	 *
	 * @param idParent id of the menu item to select, or -1 to select the one with the lowest priority
	 */
	private void setUpListener(int idParent) {
		try {
			// With no visible menu items, get(0) throws, and the outer catch skips all the setup
			// below, including the close button.
			listItemMenuDashboard = getDataItemDashboard(GameConfigManager.getInstance().getMobMenu().getMenuItems());
			final ItemMenuDashboard tmpItem = listItemMenuDashboard.get(0);
			/** set main menu item */
			if (idParent != -1) {
				for (int i = 0; i < listItemMenuDashboard.size(); i++) {
					if (idParent == listItemMenuDashboard.get(i).getId_menu()) {
						listItemMenuDashboard.get(i).setClick(true);
					}
				}
			} else {
				// Finds the lowest priority, keeping the earliest item on ties because the test is
				// strict. The second loop then marks every item sharing that priority, so
				// priorities [3,1,2,1] mark the second and fourth items.
				ItemMenuDashboard tmp = tmpItem;
				for (int i = 0; i < listItemMenuDashboard.size(); i++) {
					if (listItemMenuDashboard.get(i).getPriority() < tmp.getPriority()) {
						tmp = listItemMenuDashboard.get(i);
					}
				}
				for (int j = 0; j < listItemMenuDashboard.size(); j++) {
					if (tmp.getPriority() == listItemMenuDashboard.get(j).getPriority()) {
						listItemMenuDashboard.get(j).setClick(true);
						// The header title is hidden when the preselected item is menu id 1, as
						// the click handler does for that id.
						if (tmp.getId_menu() == 1) {
							txtTitle.setVisibility(View.GONE);
						}
					}
				}
			}
			menuAdapter = new DashboardMenuAdapter(listItemMenuDashboard, getActivity(), isLandscape, isTabletSize);
			mRecycleView.setAdapter(menuAdapter);

			// Closes the dialog, shows the floating button if the config asks for it, clears the
			// saved shown-flag and broadcasts category "is_showads". This dialog's own receiver
			// acts only on "gcm", "swipe_refresh" or the close-progress extra.
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isDashBoard = false;
					dismiss();
					Game gameConfig = GameConfigManager.getInstance().getGameConfig();
					if (gameConfig.getEx().isShowLogo()) {
						CaldaZaHelper.showNotiFloatButton(gameConfig.getEx());
					}
					Preference.remove(getActivity(), "shared_pref_show_dashboard");

					Intent intentBr = new Intent("com.caldaza.broadcast");
					intentBr.putExtra("category", "is_showads");
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentBr);
				}
			});

			if (isTabletSize || isLandscape) {
				// Tapping outside the content closes the dialog like the close button, except that
				// isDashBoard is left unchanged.
				layoutMainDashboard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							layoutTmp.setVisibility(View.GONE);
							dismiss();
							Game gameConfig = GameConfigManager.getInstance().getGameConfig();
							if (gameConfig.getEx().isShowLogo()) {
								CaldaZaHelper.showNotiFloatButton(gameConfig.getEx());
							}
							Preference.remove(getActivity(), "shared_pref_show_dashboard");

							Intent intentBr = new Intent("com.caldaza.broadcast");
							intentBr.putExtra("category", "is_showads");
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentBr);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			layoutTmp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						layoutTmp.setVisibility(View.GONE);
						dismiss();
						Game gameConfig = GameConfigManager.getInstance().getGameConfig();
						if (gameConfig.getEx().isShowLogo()) {
							CaldaZaHelper.showNotiFloatButton(gameConfig.getEx());
						}
						Preference.remove(getActivity(), "shared_pref_show_dashboard");

						Intent intentBr = new Intent("com.caldaza.broadcast");
						intentBr.putExtra("category", "is_showads");
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentBr);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Consumes the back key on ACTION_UP and closes the dialog without the "is_showads"
			// broadcast; other keys and the DOWN event return false.
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event != null) {
						if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
							try {
								dismiss();
								Game gameConfig = GameConfigManager.getInstance().getGameConfig();
								if (gameConfig.getEx().isShowLogo()) {
									CaldaZaHelper.showNotiFloatButton(gameConfig.getEx());
								}
								Preference.remove(getActivity(), "shared_pref_show_dashboard");
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					}
					return false;
				}

			});


			// Set while the dashboard is shown; the close button, the background taps and the back
			// key each remove it.
			Preference.save(getActivity(), "shared_pref_show_dashboard", true);

			/** event click item */
			mRecycleView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), mRecycleView, new RecyclerItemClickListener.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					try {
						ItemMenuDashboard itemMenuDashboard = listItemMenuDashboard.get(position);
						// Only items with open type 0 are handled here; taps on other open types
						// change nothing.
						if (itemMenuDashboard.getOpenType() == 0) {
							for (int i = 0; i < listItemMenuDashboard.size(); i++) {
								if (i == position) {
									listItemMenuDashboard.get(i).setClick(true);
								} else {
									listItemMenuDashboard.get(i).setClick(false);
								}
							}
							menuAdapter.notifyDataSetChanged();

							try {
								// The submenu is serialized with Gson and reparsed, so loadUrls
								// receives JSON objects with the action, id, priority and title
								// fields it reads. A null submenu returns before the switch,
								// leaving the new selection marked but the id-specific handling
								// skipped.
								if (listItemMenuDashboard.get(position).getSubId_menu() != null) {
									txtTitle.setVisibility(View.VISIBLE);
									String json = new Gson().toJson(listItemMenuDashboard.get(position).getSubId_menu());
									Log.d(TAG, "data report bug :" + json);
									JSONArray items = new JSONArray(json);
									loadUrls(items);
								} else {
									Log.d(TAG, "SubMenu null");
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Ids 1, 4, 6, 8 and 10 have extra handling; any other id only reloads
							// the pages.
							switch (itemMenuDashboard.getId_menu()) {
								case 1:
									txtTitle.setVisibility(View.GONE);
									// Menu 1's badge is cleared only when neither notification 2
									// nor 3 is pending, while menus 4 and 6 clear theirs
									// unconditionally.
									if (!NotificationUtils.hasNtf(getActivity(), 2) && !NotificationUtils.hasNtf(getActivity(), 3)) {
										itemMenuDashboard.setHasNtf(false);
									}
									Log.d(TAG, "addOnItemTouchListener : 1");
									handleNewEvent();
									menuAdapter.notifyDataSetChanged();
									break;
								case 4:
									itemMenuDashboard.setHasNtf(false);
									menuAdapter.notifyDataSetChanged();
									Log.d(TAG, "addOnItemTouchListener : 4");
									handleGiftcode();
									break;
								case 6:
									itemMenuDashboard.setHasNtf(false);
									menuAdapter.notifyDataSetChanged();
									Log.d(TAG, "addOnItemTouchListener : 6");
									handleBug();
									break;
								case 8:
									Log.d(TAG, "addOnItemTouchListener : 8");
									handleOther();
									break;
								case 10:
									Toast.makeText(getActivity(), "id : 10", Toast.LENGTH_SHORT).show();
									break;
							}
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onItemLongClick(View view, int position) {

				}
			}));
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * event click other menu
	 */
	private void handleOther() {
		// Hides the pager tabs without logging analytics.
		hideTabs();
		isDashBoard = false;
	}

	/**
	 * event click report bug menu
	 */
	private void handleBug() {
		// Removes pending notifications 7 and 6, which feed menu 6's badge, before hiding the tabs
		// and logging the event.
		if (NotificationUtils.hasNtf(getActivity(), 7)) {
			NotificationUtils.removeNtf(getActivity(), 7);
		}
		if (NotificationUtils.hasNtf(getActivity(), 6)) {
			NotificationUtils.removeNtf(getActivity(), 6);
		}
		hideTabs();
		isDashBoard = false;
		trackEventFromButton("event_report_bugs", "root_report_bugs");
	}

	/**
	 * event click giftcode menu
	 */
	private void handleGiftcode() {
		try {
			// Removes pending notifications 5 and 4, which feed menu 4's badge.
			if (NotificationUtils.hasNtf(getActivity(), 5)) {
				NotificationUtils.removeNtf(getActivity(), 5);
			}
			if (NotificationUtils.hasNtf(getActivity(), 4)) {
				NotificationUtils.removeNtf(getActivity(), 4);
			}
			hideTabs();
			isDashBoard = false;
			trackEventFromButton("event_giftcode", "root_giftcode");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * event click news event menu and news menu
	 */
	private void handleNewEvent() {
		try {
			// News-event content uses the tab strip, so the tabs are shown and the dashboard flag
			// is set back to true.
			showTabs();
			isDashBoard = true;
			trackEventFromButton("event_news_event", "root_news_event");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * display all pager component
	 */
	private void showTabs() {
		// Both tab helpers do nothing before initFragment has created the pager.
		try {
			if (fragContent != null) {
				fragContent.showTabs(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * hide all pager component
	 */
	private void hideTabs() {
		try {
			if (fragContent != null) {
				fragContent.hideTabs(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The translucent no-title theme lets the dashboard layout draw over the activity.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Copies the entries into tmp, then picks the lowest "priority" as currentPage before setItems
	 * runs; setItems reads currentPage to decide which fragment is built differently. The backward
	 * scan starts from index 0, so priorities [2,1,1] give page 2, while [1,1] keep page 0.
	 */
	public void loadUrls(JSONArray items) {
		Log.e(TAG, "item:" + items.toString());
		if (adapter == null) {
			adapter = new MobPagerAdapter(getChildFragmentManager());
		}
		currentPage = 0;
		JSONArray tmp = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			try {
				tmp.put(items.getJSONObject(i));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (int i = items.length() - 1; i >= 0; i--) {
			try {
				if (tmp.getJSONObject(i).getInt("priority") < tmp.getJSONObject(currentPage).getInt("priority")) {
					currentPage = i;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// The adapter is reused across reloads; setItems replaces its fragments, and the pager
			// is then pointed at the chosen page.
			adapter.setItems(tmp);
			fragContent.setAdapter(adapter, currentPage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Pairs with the registration in onResume, so broadcasts are handled only while the
			// dialog is resumed.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter("com.caldaza.broadcast"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one web fragment per JSON page item, and reads titles and ids straight from that
	 * JSON.
	 */
	private class MobPagerAdapter extends FragmentPagerAdapter {
		private JSONArray items;
		private ArrayList<CaldaZaWebFragment> fragments = new ArrayList<CaldaZaWebFragment>();
		private FragmentManager fragmentManager;

		public MobPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
		}

		/**
		 * Old fragments are stopped and removed before the new ones are built. The fragment at
		 * currentPage uses the two-argument constructor, and every other page passes the extra
		 * true flag.
		 */
		public void setItems(JSONArray items) {
			releaseFragments();
			this.items = items;

			fragments = new ArrayList<CaldaZaWebFragment>();
			for (int i = 0; i < items.length(); i++) {
				try {
					JSONObject jsonObject = items.getJSONObject(i);
					String action = jsonObject.getString("action");
					int parentId = jsonObject.getInt("id");

					CaldaZaWebFragment fragment = null;
					if (i == currentPage) {
						fragment = new CaldaZaWebFragment(action, parentId);
					} else {
						fragment = new CaldaZaWebFragment(action, true, parentId);
					}

					fragment.setEventListener(mWebEventListener);
					// The web event listener parses this tag back to an int to tell whether a
					// callback comes from the current page.
					fragment.setWebViewTag("" + i);
					fragments.add(fragment);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public CaldaZaWebFragment getItem(int i) {
			try {
				return fragments.get(i);
			} catch (final Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public int getCount() {
			try {
				return fragments.size();
			} catch (final Exception e) {
				e.printStackTrace();
				return 0;
			}
		}

		@Override
		public long getItemId(int position) {
			try {
				JSONObject jsonObject = items.getJSONObject(position);
				return jsonObject.getInt("id");
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			try {
				JSONObject jsonObject = items.getJSONObject(position);
				int idParent = jsonObject.getInt("id");
				String title;
				if (jsonObject.has("title")) {
					title = jsonObject.getString("title");
					if (position == currentPage) {
						txtTitle.setText(title);
					}

					if (NotificationUtils.hasNtf(getActivity(), idParent)) {
						Drawable d = Res.drawable(getActivity(), R.drawable.ic_notification_tab_strip);
						d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						SpannableString sb = new SpannableString(title + "  ");
						ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
						sb.setSpan(imageSpan, title.length() + 1, title.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						return sb;
					}
				} else {
					title = "Tab " + position;
				}
				return title;
			} catch (Exception e) {
				e.printStackTrace();
				return "Tab " + position;
			}
		}

		/**
		 * Stops each web fragment and removes it in its own transaction through the manager the
		 * adapter was built with.
		 */
		private void releaseFragments() {
			try {
				if (fragments != null) {
					for (CaldaZaWebFragment fragment : fragments) {
						fragment.stopLoading();
						fragmentManager.beginTransaction().remove(fragment).commit();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	private CaldaZaWebFragment.EventListener mWebEventListener = new CaldaZaWebFragment.EventListener() {

		@Override
		@SuppressLint("JavascriptInterface")
		public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
			try {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Tab rule: online with more than one tab and no back history, the tabs
						// are shown; otherwise online they are hidden with true. Offline, they are
						// shown for more than one tab and hidden with false for one.
						final CaldaZaWebFragment fragWeb = adapter.getItem(currentPage);
						Log.i(TAG, "fragContent.countTabs(): " + fragContent.countTabs());
						if (Utils.isOnline(getActivity())) {
							if (fragContent.countTabs() > 1 && !fragWeb.canGoBack()) {
								fragContent.showTabs(false);
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
									}
								}, 1000);
							} else {
								fragContent.hideTabs(true);
							}
						} else {
							if (fragContent.countTabs() > 1) {
								fragContent.showTabs(false);
							} else {
								fragContent.hideTabs(false);
							}
						}
					}
				});
				webView.addJavascriptInterface(getActivity(), "android");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onScrollChanged(final WebView webView, int l, int t, int oldl, int oldt) {
		}

		@Override
		public void onSizeChanged(WebView view, int w, int h, int oldw, int oldh) {
		}

		@Override
		public void onProgressChanged(final WebView webView, int newProgress) {
			// Only the current page drives the shared bar. Progress is raised to at least 1, so 0
			// is shown as 1, and exactly 100 hides the bar.
			String tag = (String) webView.getTag();
			int tagInt = Integer.parseInt(tag);
			if (tagInt == currentPage) {
				newProgress = Math.max(1, newProgress);
				circleProgressBar.setProgress(newProgress);

				if (newProgress == 100) {
					hideProgressBar();
				} else {
					showProgressBar();
				}
			}
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			String tag = (String) webView.getTag();
			// Hides the bar only for the current page's web view, matching the tag check in
			// onProgressChanged.
			int tagInt = Integer.parseInt(tag);
			if (tagInt == currentPage) {
				hideProgressBar();
			}
		}

	};

	private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(final int position) {
			// When the position changes, currentPage is updated first, because getPageTitle and
			// getItem below both depend on it.
			if (position != currentPage) {
				currentPage = position;
				// sets the header to the selected page's title
				adapter.getPageTitle(currentPage);
				final CaldaZaWebFragment fragWeb = adapter.getItem(currentPage);
				fragWeb.loadUrlToLoadIfHave();
				mWebEventListener.onScrollChanged(fragWeb.getWebView(), fragWeb.getScrollX(), fragWeb.getScrollY(), fragWeb.getScrollX(), fragWeb.getScrollY());
			}


			// Runs even when the position equals currentPage. The page's JSON id is treated as a
			// notification id, and a pending one is cleared and the tab titles refreshed so the
			// badge icon disappears.
			int idItem = (int) adapter.getItemId(position);
			if (NotificationUtils.hasNtf(getActivity(), idItem)) {
				hideNtf(idItem);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fragContent.notifiTabsChanged();
					}
				});
			}

		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// LocalBroadcastManager delivers on the main thread, so this pause holds the UI
				// for 500 ms before each broadcast is handled.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				String category = intent.getStringExtra("category");
				// "gcm" refreshes the tab titles and sets the menu badge for the given id;
				// "swipe_refresh" clears that badge and refreshes the titles. Number-format and
				// other errors are caught below.
				if ("gcm".equalsIgnoreCase(category)) {
					String id = intent.getStringExtra("id");
					Log.d(TAG, "acmegames :" + id);
					if (id != null) {
						fragContent.notifiTabsChanged();
					}
					int idChild = Integer.parseInt(id);
					showNtf(idChild);
				} else if ("swipe_refresh".equalsIgnoreCase(category)) {
					int idItem = Integer.parseInt(intent.getStringExtra("id"));
					hideNtf(idItem);
					fragContent.notifiTabsChanged();
				}

				if (intent.hasExtra(CLOSE_PROGRESS_BAR)) {
					circleProgressBar.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public EventListener getEventListener() {
		return eventListener;
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	private void showNtf(int id) {
		// Acts only while the notification is still pending, and badges the first menu item mapped
		// from it (2/3 to 1, 4/5 to 4, 6/7 to 6). Other ids are ignored.
		if (NotificationUtils.hasNtf(getActivity(), id)) {
			switch (id) {
				case 2:
				case 3:
					for (int i = 0; i < listItemMenuDashboard.size(); i++) {
						if (listItemMenuDashboard.get(i).getId_menu() == 1) {
							listItemMenuDashboard.get(i).setHasNtf(true);
							menuAdapter.notifyDataSetChanged();
							break;
						}
					}
					break;
				case 4:
				case 5:
					for (int i = 0; i < listItemMenuDashboard.size(); i++) {
						if (listItemMenuDashboard.get(i).getId_menu() == 4) {
							listItemMenuDashboard.get(i).setHasNtf(true);
							menuAdapter.notifyDataSetChanged();
							break;
						}
					}
					break;
				case 6:
				case 7:
					for (int i = 0; i < listItemMenuDashboard.size(); i++) {
						if (listItemMenuDashboard.get(i).getId_menu() == 6) {
							listItemMenuDashboard.get(i).setHasNtf(true);
							menuAdapter.notifyDataSetChanged();
							break;
						}
					}
					break;
			}
		}

	}

	private void hideNtf(int id) {
		// Removes only the given notification id, so clearing 2 also clears menu 1's badge while 3
		// may still be pending.
		if (NotificationUtils.hasNtf(getActivity(), id)) {
			switch (id) {
				case 2:
				case 3:
					for (int i = 0; i < listItemMenuDashboard.size(); i++) {
						if (listItemMenuDashboard.get(i).getId_menu() == 1) {
							NotificationUtils.removeNtf(getActivity(), id);
							listItemMenuDashboard.get(i).setHasNtf(false);
							menuAdapter.notifyDataSetChanged();
							break;
						}
					}
					break;
				case 4:
				case 5:
					for (int i = 0; i < listItemMenuDashboard.size(); i++) {
						if (listItemMenuDashboard.get(i).getId_menu() == 4) {
							NotificationUtils.removeNtf(getActivity(), id);
							listItemMenuDashboard.get(i).setHasNtf(false);
							menuAdapter.notifyDataSetChanged();
							break;
						}
					}
					break;
				case 6:
				case 7:
					for (int i = 0; i < listItemMenuDashboard.size(); i++) {
						if (listItemMenuDashboard.get(i).getId_menu() == 6) {
							NotificationUtils.removeNtf(getActivity(), id);
							listItemMenuDashboard.get(i).setHasNtf(false);
							menuAdapter.notifyDataSetChanged();
							break;
						}
					}
					break;
			}
		}

	}

	private void hideProgressBar() {
		try {
			// Posted through runOnUiThread so callers on any thread can use it. A detached
			// fragment's null activity lands in the outer catch.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						circleProgressBar.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showProgressBar() {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						circleProgressBar.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs an analytics event whose single "data" parameter carries the given label, fetching the
	 * analytics instance again on each call.
	 */
	private void trackEventFromButton(String event, String data) {
		try {
			Log.d(TAG, "event : " + event + " , data : " + data);
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			Bundle params = new Bundle();
			params.putString("data", data);
			mFirebaseAnalytics.logEvent(event, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
