package com.calretix.micspeaker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class CRate {

	//Rating
	static void checkRate(Context context) {

		// 3번째 호출, 그 이후에는 20의 배수 호출에서만 리뷰 요청
		int i = getRateCnt(context);
		// Every call counts. Calls 1 and 2 return, call 3 asks for a review, calls 4 to 19 skip,
		// and 20, 40, 60 and so on ask again.
		if (i < 3) return;
		if(i > 3 && i % 20 > 0) return;

		ReviewManager manager = ReviewManagerFactory.create(context);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			// A failed review request is dropped with no retry.
			if (task.isSuccessful()) {
				// We got the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();
				Task<Void> flow = manager.launchReviewFlow((Activity) context, reviewInfo);
				flow.addOnCompleteListener(task1 -> {
					// The flow has finished. The API does not indicate whether the user
					// reviewed or not, or even whether the review dialog was shown. Thus, no
					// matter the result, we continue our app flow.
				});
			}
		});
	}


	//Rating Count 호출회수 증가 
	public static int getRateCnt(Context context) {
		int i = 0;
		SharedPreferences prefs = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		i = prefs.getInt("activityCount", 0);
		// Reading the count also increments and stores it, so calling this anywhere else shifts
		// the review schedule.
		i++;
		prefs.edit().putInt("activityCount", i).apply();
		return i;
	}

}
