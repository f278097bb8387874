/*
 * Declares what a pull-to-refresh header view must provide: its state codes, height and layout,
 * tip and last-update text, arrow and progress visibility, and animation control.
 */
package com.lorlevan.utils;

import android.view.View;
import android.view.animation.Animation;

public interface IPullDownElastic {
	int PULL_To_REFRESH = 1;
	int DONE = 3;
	int REFRESHING = 2;
	int RELEASE_To_REFRESH = 0;

	void changeElasticState(int state, boolean isSwitchEnv);

	int getElasticHeight();

	View getElasticLayout();

	void setTips(int paramInt);

	void setLastUpdateText(String lastUpdateText);

	void showLastUpdate(int paramInt);

	void showArrow(int paramInt);

	void showProgressBar(int paramInt);

	void clearAnimation();

	void startAnimation(Animation anim);
}
