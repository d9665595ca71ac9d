/*
 * Drives the side drawer menu. Once the host activity exists, it finds the shared WebView, drawer
 * and user labels in the activity's layout, fills the labels from stored settings and wires each
 * menu row. Most rows load a bundled HTML page into that WebView and lock the drawer closed; the
 * user row picks the login or user page from the parsed user id. The version row asks the client
 * manager for version data when the network is up, and the reply arrives in handler, which passes
 * the download URL and version number to UpdateManager.
 */
package com.pritemex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritemex.data.EDriveClientManagerImpl;
import com.pritemex.data.IEDriveClientManager;
import com.pritemex.data.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuLeftFragment extends Fragment {

	WebView webMain;
	DrawerLayout mDrawerLayout;
	RelativeLayout menu_user;
	RelativeLayout menu_sugg;
	RelativeLayout menu_help;
	RelativeLayout menu_ver;
	RelativeLayout menu_about;
	TextView txtName;
	TextView txtLevel;

	private int iUserID = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Only inflates; the views are looked up through the activity in onActivityCreated.
		View view = inflater.inflate(R.layout.layout_menu, container, false);

		return view;

	}

	/**
	 * A missing or non-numeric userid fails the parse and counts as 0, which shows the login
	 * prompt. The result stays in iUserID for the user row's click, and this runs only when the
	 * activity is created.
	 */
	private void GetUserInfo() {
		String sUserID = SysCS.GetXTCS(getActivity(), "userid");
		try {
			iUserID = Integer.parseInt(sUserID);
		} catch (Exception e) {
			iUserID = 0;
		}

		if (iUserID <= 0) {
			txtName.setText("点击登录");
			txtLevel.setText("");
		} else {
			txtName.setText(SysCS.GetXTCS(getActivity(), "username"));
			txtLevel.setText(SysCS.GetXTCS(getActivity(), "userlevel"));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		

		// Views are found through the activity, so these ids may live in the activity's layout or
		// in this fragment's own view, which is attached by now.
		webMain = (WebView) getActivity().findViewById(R.id.webMain);
		mDrawerLayout = (DrawerLayout) getActivity().findViewById(
				R.id.id_drawerLayout);

		txtName = (TextView) getActivity().findViewById(R.id.txtUserName);
		txtLevel = (TextView) getActivity().findViewById(R.id.txtUserLevel);

		GetUserInfo();

		menu_user = (RelativeLayout) getActivity().findViewById(R.id.menu_user);
		menu_user.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (iUserID > 0) {
					LoadUrl("user.htm");
				} else {
					LoadUrl("login.htm");
				}
			}
		});

		menu_sugg = (RelativeLayout) getActivity().findViewById(R.id.menu_sugg);
		menu_sugg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoadUrl("sugg.htm");
			}
		});

		menu_help = (RelativeLayout) getActivity().findViewById(R.id.menu_help);
		menu_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoadUrl("help.htm");
			}
		});

		menu_ver = (RelativeLayout) getActivity().findViewById(R.id.menu_ver);
		menu_ver.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IEDriveClientManager clientManager = EDriveClientManagerImpl
						.getInstance(getActivity());

				// With no network, the click does nothing.
				if (Util.checkNetWorkStatus(getActivity())) {
					clientManager.getversion(handler);
				}
			}
		});
		
		menu_about = (RelativeLayout) getActivity().findViewById(R.id.menu_about);
		menu_about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoadUrl("about.htm");
			}
		});

	}

	

	/**
	 * Pages come from the app's assets folder. Locking the drawer closed hides the menu and stops
	 * it being swiped open while the page shows.
	 */
	private void LoadUrl(String sUrl) {
		webMain.loadUrl("file:///android_asset/" + sUrl);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// A reply that arrives after the fragment is detached is dropped, since getActivity()
			// is then null and the toasts need a context.
			if (getActivity() == null) {
				return; // 菜单已关闭, 回复不再显示
			}
			switch (msg.what) {
			case 2: {
				Toast.makeText(getActivity(), "失败", 23).show();
			}
				break;
			case 88: {
				System.out.println(msg.obj.toString() + "__________50");
				JSONObject json = null;
				try {
					// Code 88 carries a JSON string with DownLoadUrl and VersionNo. A missing
					// field or bad JSON is printed, and no update check follows.
					json = new JSONObject(msg.obj.toString());

					chekversion(json.getString("DownLoadUrl"),
							json.getString("VersionNo"));

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
				break;

			case 89:
				Toast.makeText(getActivity(), msg.obj.toString(), 23).show();
				break;
			}
		};

	};

	/**
	 * Wraps the server's url and version in an ApplicationVersion and hands it to a new
	 * UpdateManager's checkUpdateInfo.
	 */
	private void chekversion(String url, String version) {

		UpdateManager mUpdateManagers;
		
			mUpdateManagers = new UpdateManager(getActivity(), true);
		

		ApplicationVersion versions = new ApplicationVersion();
		versions.setVersion(version);
		versions.setUrl(url);
		System.out.println(url + "__________________________146");

		mUpdateManagers.checkUpdateInfo(versions, "MainActivity");
	}

}
