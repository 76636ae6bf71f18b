/*
 * Shows the Play in-app review dialog and reports the result to a native callback handle. The
 * review info is requested asynchronously. On success the flow is launched on the main activity,
 * and its completion reports Success with an empty message. If the request fails, it reports
 * Unknown with the error code.
 */
package com.bradero.ghsdk;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.model.ReviewErrorCode;

public class AppRating
{
  public static void showRatePrompt(long callback)
  {
    // Wraps the native callback handle so the asynchronous listeners below can report once the
    // task finishes.
    final Types.IListener listener = new Types.JNIListener(callback, 0, Types.JNIEventType.Unknown);

    final ReviewManager reviewManager = ReviewManagerFactory.create(Util.getMainActivity());

    Task<ReviewInfo> request = reviewManager.requestReviewFlow();
    request.addOnCompleteListener(
      requestFlowTask -> {
        if (requestFlowTask.isSuccessful()) {
          ReviewInfo reviewInfo = requestFlowTask.getResult();
          // The main activity is read again here, at completion time, not captured when the
          // request started.
          Task<Void> reviewFlow = reviewManager.launchReviewFlow(Util.getMainActivity(), reviewInfo);
          reviewFlow.addOnCompleteListener(
            reviewFlowTask -> {
              Logger.info("app-rating", "Review flow finished");
              // Success is reported whenever the launched flow completes; the review task gives no
              // sign of whether the user actually rated.
              listener.onCompleted(Types.ResultCode.Success, "");
            });
        } else {
          Exception exception = requestFlowTask.getException();
          // A failure that is not a ReviewException, including a null exception, is reported as
          // INTERNAL_ERROR.
          int errorId = exception instanceof ReviewException ? ((ReviewException) exception).getErrorCode() : ReviewErrorCode.INTERNAL_ERROR;
          Logger.error("app-rating", "Error trying to show the in-app review dialog. Error code: " + errorId);
          if (exception != null) Logger.error("app-rating", exception);
          listener.onCompleted(Types.ResultCode.Unknown, "Error trying to show the in-app review dialog. Error code: " + errorId);
        }
      });
  }
}
