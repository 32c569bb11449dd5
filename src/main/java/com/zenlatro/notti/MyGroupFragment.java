/*
 * Base fragment: once the activity is created, it takes the running GroupMainActivity from its
 * static getter, opens the private "Notti" preferences, then calls initView, so subclasses can use
 * both fields there.
 */
package com.zenlatro.notti;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class MyGroupFragment extends Fragment {
	protected GroupMainActivity mActivity;
	protected SharedPreferences mPreferences;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = GroupMainActivity.getActivity();
		mPreferences = mActivity.getSharedPreferences("Notti",
				Context.MODE_PRIVATE);
		initView();
	}
	
	protected void initView() {

	}

}
